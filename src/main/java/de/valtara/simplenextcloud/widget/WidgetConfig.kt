/*
 * Supports a home-screen widget built with Glance. It holds each widget's settings, a
 * refresh-button action that hands its context and glance id on to QuickAccessWidget.refresh, and
 * the receiver that exposes one QuickAccessWidget to the system. It also has a clickable
 * icon-title-subtitle row for the widget setup list.
 */
package de.valtara.simplenextcloud.widget

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.ActionCallback

/** What one widget shows: a source, and for [WidgetSource.FOLDER] the folder. */
data class WidgetConfig(val source: WidgetSource, val folderPath: String = "", val folderName: String = "", val fileId: String? = null)

/** The widget's refresh button. */
class RefreshWidget : ActionCallback {
    /**
     * Passes the tapped widget's glanceId to QuickAccessWidget.refresh, together with the context.
     */
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        QuickAccessWidget.refresh(context, glanceId)
}

/**
 * The system sends widget broadcasts to this receiver, and Glance routes them to the
 * glanceAppWidget instance below.
 */
class QuickAccessWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = QuickAccessWidget()
}

/** One row of the widget setup list. */
@Composable
internal fun Choice(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) = ListItem(
    headlineContent = { Text(title) }, supportingContent = { Text(subtitle) },
    leadingContent = { Icon(icon, contentDescription = null) }, modifier = Modifier.clickable(onClick = onClick),
)
