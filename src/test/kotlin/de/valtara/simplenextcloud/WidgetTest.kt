package de.valtara.simplenextcloud

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import de.valtara.simplenextcloud.widget.QuickAccessWidget
import de.valtara.simplenextcloud.widget.QuickAccessWidgetConfigActivity
import de.valtara.simplenextcloud.widget.QuickAccessWidgetReceiver
import de.valtara.simplenextcloud.widget.WidgetConfig
import de.valtara.simplenextcloud.widget.WidgetContent
import de.valtara.simplenextcloud.widget.WidgetSource
import de.valtara.simplenextcloud.widget.WidgetStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The file is written before the model is built, so the first refresh already sees Docs; await
     * blocks until that listing arrives.
     */
    private fun docs(): FileViewModel = remote("Docs/a.txt", "hello").let { model() }.also { m ->
        m.refresh()
        await { m.state.value.files.isNotEmpty() }
    }

    @Test fun folderSourceFollowsAMovedFolder() {
        val m = docs()
        WidgetStore(app).save(7, WidgetConfig(WidgetSource.FOLDER, "Docs", "Docs", m.state.value.files.single().fileId))
        // Moving through the model's client leaves the stored config naming Docs when load runs.
        m.client.move(account, "Docs", "Papers")
        val content = QuickAccessWidget().load(app, 7) as WidgetContent.Ready
        assertEquals(listOf("Papers/a.txt"), content.items.map { it.file.path })
        assertEquals("Papers", WidgetStore(app).config(7)!!.folderPath)
    }

    @Test fun fallsBackToStoredItemsWhenTheServerIsDown() {
        docs()
        WidgetStore(app).save(7, WidgetConfig(WidgetSource.FOLDER, "Docs", "Docs", null))
        // This load runs while the server is up; the load after the stop can only show a.txt if
        // this one kept what it fetched.
        QuickAccessWidget().load(app, 7)
        standIn.server.stop(0)
        val content = QuickAccessWidget().load(app, 7) as WidgetContent.Ready
        assertEquals(listOf("Docs/a.txt"), content.items.map { it.file.path })
    }

    @Test fun refreshReceiverAndRowTapTrampolineAreRegistered() {
        // Both are looked up by class name through the app's package manager, and exactly one
        // receiver is expected.
        fun glance(name: String) = Intent().setClassName(app, "androidx.glance.appwidget.action.$name")
        assertEquals(1, app.packageManager.queryBroadcastReceivers(glance("ActionCallbackBroadcastReceiver"), 0).size)
        assertNotNull(glance("ActionTrampolineActivity").resolveActivity(app.packageManager))
    }

    @Test fun configActivitySavesTheChosenFolder() {
        val m = docs()
        val docs = m.state.value.files.single()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        m.open(docs)
        await { m.state.value.path == "Docs" }
        // Robolectric's AppWidgetManager has no widget 7 until the test registers one with this
        // app's receiver as its provider.
        shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(7, AppWidgetProviderInfo().apply { provider = ComponentName(app, QuickAccessWidgetReceiver::class.java) })
        val scenario = ActivityScenario.launchActivityForResult<QuickAccessWidgetConfigActivity>(
            Intent(app, QuickAccessWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        compose.onNodeWithText("Docs").performClick()
        // The widget's redraw runs on Glance's session timers, so the clock is moved on until the activity finishes.
        var finished = false
        // Each pass moves the main looper's clock on by a second and reads isFinishing on the
        // activity's thread, so up to 400 simulated seconds are allowed.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); scenario.onActivity { finished = it.isFinishing }; finished }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(WidgetConfig(WidgetSource.FOLDER, "Docs", "Docs", docs.fileId), WidgetStore(app).config(7))
    }
}
