/*
 * Lets the user choose what a newly placed home-screen widget shows, then stores that choice and
 * refreshes the widget. onCreate reads the widget id, prepares the reply Intent carrying it, and
 * builds a Compose list of choices from the saved account's starred and recent folders. Every
 * choice calls choose, which saves a WidgetConfig under the widget id, redraws that widget through
 * Glance, and only then reports success and closes.
 */
package de.valtara.simplenextcloud.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope
import de.valtara.simplenextcloud.data.AccountStore
import de.valtara.simplenextcloud.data.FavoritesStore
import de.valtara.simplenextcloud.data.RecentStore
import de.valtara.simplenextcloud.ui.SimpleNextcloudTheme
import kotlinx.coroutines.launch

/**
 * The screen shown when a widget is first added: pick what it should show.
 * Until a source is chosen the result stays cancelled, so leaving without
 * a choice cancels the placement.
 */
class QuickAccessWidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        // The same Intent carrying the widget id is reused for both the cancelled and the OK
        // result, so the host always gets the id back.
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(Activity.RESULT_CANCELED, result)
        // Without a usable id there is nothing to configure, so the activity closes at once with
        // the cancelled result.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val account = AccountStore(this).load()
        // With no saved account this stays empty. Starred entries come before recent ones and
        // distinctBy keeps the first per path, so a folder that is both starred and recent, such
        // as a starred "Docs" also opened lately, appears once, taken from the starred list. Plain
        // files are dropped because only folders are offered.
        val folders = account?.let {
            (FavoritesStore(this).get(it) +
                RecentStore(this).list(it).map { recent -> recent.file })
                .filter { file -> file.isFolder }
                .distinctBy { file -> file.path }
        }.orEmpty()

        setContent {
            SimpleNextcloudTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(
                        modifier = Modifier.safeDrawingPadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "Show in widget",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Without an account no choice is offered, so the only way out is leaving,
                        // which keeps the placement cancelled.
                        if (account == null) {
                            Text(
                                "Log in to Simple Nextcloud first.",
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            LazyColumn {
                                // The fixed choices share one list item ahead of the folder rows,
                                // so they always appear at the top in this order.
                                item {
                                    Choice(Icons.Outlined.Star, "Starred", "Files and folders you starred") {
                                        choose(widgetId, result, WidgetConfig(WidgetSource.STARRED))
                                    }
                                    Choice(Icons.Outlined.Schedule, "Recent", "What you opened or uploaded to lately") {
                                        choose(widgetId, result, WidgetConfig(WidgetSource.RECENT))
                                    }
                                    Text(
                                        "A folder",
                                        modifier = Modifier.padding(start = 20.dp, top = 20.dp, bottom = 4.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    Choice(Icons.Outlined.Folder, "All files", "The top folder") {
                                        // The top folder gets no file id, unlike the listed
                                        // folders, which pass their fileId along.
                                        choose(widgetId, result, WidgetConfig(WidgetSource.FOLDER, "", "All files"))
                                    }
                                }
                                // Paths are unique here because of the distinctBy above;
                                // LazyColumn needs distinct keys and fails on repeated ones.
                                items(folders, key = { it.path }) { folder ->
                                    Choice(Icons.Outlined.Folder, folder.name, "/${folder.path}") {
                                        choose(
                                            widgetId,
                                            result,
                                            WidgetConfig(WidgetSource.FOLDER, folder.path, folder.name, folder.fileId),
                                        )
                                    }
                                }
                                item { Spacer(Modifier.height(24.dp)) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The config is saved before the coroutine starts, so it is stored even if the activity is
     * destroyed before the refresh finishes.
     */
    private fun choose(widgetId: Int, result: Intent, config: WidgetConfig) {
        WidgetStore(this).save(widgetId, config)
        lifecycleScope.launch {
            // The Glance id is looked up inside the coroutine because getGlanceIdBy is a suspend
            // call.
            val glanceId = GlanceAppWidgetManager(this@QuickAccessWidgetConfigActivity).getGlanceIdBy(widgetId)
            QuickAccessWidget.refresh(this@QuickAccessWidgetConfigActivity, glanceId)
            // Success is reported only after the refresh returns; if lifecycleScope is cancelled
            // first, the result set in onCreate stays cancelled.
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }
}
