/*
 * Hosts the Compose UI on the shared FileViewModel and turns intents and state into outside
 * actions. Quick-access intents from the launch or from onNewIntent go to model.handle. A state
 * collector opens each new login URL in a browser and passes downloaded media to another app.
 */
package de.valtara.simplenextcloud

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import de.valtara.simplenextcloud.ui.SimpleNextcloudApp
import kotlinx.coroutines.launch

/** The launcher start: the file screen, and the quick-access intents of shortcuts, widget and notifications. */
class MainActivity : ComponentActivity() {
    private val model: FileViewModel by viewModels()
    private var openedLogin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SimpleNextcloudApp(model) }
        // Only on first creation; after a recreation the intent has already been handled.
        if (savedInstanceState == null) handle(intent)
        lifecycleScope.launch {
            model.state.collect { state ->
                if (state.loginUrl != null && state.loginUrl != openedLogin) open(Intent(Intent.ACTION_VIEW, Uri.parse(state.loginUrl)))
                openedLogin = state.loginUrl
                state.openMediaUri?.let { uri ->
                    model.mediaOpened()
                    open(Intent(Intent.ACTION_VIEW).setDataAndType(uri, state.openMediaMimeType ?: "application/octet-stream")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        QuickAccessIntents.parse(intent)?.let(model::handle)
    }

    private fun open(intent: Intent) = try {
        startActivity(intent)
    } catch (e: android.content.ActivityNotFoundException) {
        // If no app can handle the intent, the error is shown on the file screen.
        model._state.value = model._state.value.copy(errorMessage = e.userMessage())
    }
}
