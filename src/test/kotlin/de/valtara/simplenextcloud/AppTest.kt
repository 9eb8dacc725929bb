/*
 * Drives MainActivity's Compose screen under Robolectric against the StandInTest server, checking
 * the browser login from both sides. The first test enters the server URL and accepts the
 * connection warning. It then waits for FileViewModel to publish a login URL, checks that the URL
 * was launched as an activity, and fetches it to grant access. It then expects the file list and
 * the account. The second test cancels the warning and expects the login screen to stay with no
 * login URL set.
 */
package de.valtara.simplenextcloud

import androidx.activity.viewModels
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppTest : StandInTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun logsInThroughTheBrowserAndShowsTheFiles() {
        remote("Docs/a.txt")
        compose.onNodeWithText("Log in").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput(standIn.url())
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("Connect anyway").performClick()
        // Gets the activity-scoped FileViewModel so the test can poll its state directly instead
        // of going through the UI.
        val model = compose.activity.viewModels<FileViewModel>().value
        // Login starts in the background, so the test polls for up to 30 seconds until a browser
        // URL appears.
        compose.waitUntil(30_000) { model.state.value.loginUrl != null }
        val login = model.state.value.loginUrl!!
        compose.waitForIdle()
        // Drains every intent Robolectric recorded as started until it returns null. It passes
        // only if one of them carried the login URL as its data.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.dataString == login })
        // Loading the login page plays the user's approval in the browser, which the app's polling
        // then picks up.
        URL(login).readText()
        // A node with the text Docs appears only once the root listing has loaded after login.
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Docs")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("alice", model.state.value.account!!.username)
    }

    @Test fun declinedPlainHttpStartsNoLogin() {
        compose.onNode(hasSetTextAction()).performTextInput(standIn.url())
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Log in").assertIsDisplayed()
        // Cancelling must not even begin the login flow, so no URL may be set.
        assertNull(compose.activity.viewModels<FileViewModel>().value.state.value.loginUrl)
    }
}
