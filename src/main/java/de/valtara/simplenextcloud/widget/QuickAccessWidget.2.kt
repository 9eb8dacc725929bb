/*
 * Renders a Glance home-screen widget from a WidgetContent value. WidgetBody shows a status
 * message when content is null, logged out or not configured. For ready content it draws a header,
 * then either the content's empty message or a lazy list of file rows. Header and ItemRow each
 * build an activity intent through QuickAccessIntents and attach it as a click action, choosing
 * the target from the configured source or the file kind. The header's refresh icon runs the
 * RefreshWidget callback instead of starting an activity, and all colors come from GlanceTheme.
 */
package de.valtara.simplenextcloud.widget

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.ColorFilter

import de.valtara.simplenextcloud.BrowseView
import de.valtara.simplenextcloud.QuickAccessIntents
import de.valtara.simplenextcloud.R
import de.valtara.simplenextcloud.data.Account

private val headerIcon: Dp = 20.dp
/**
 * Outer size of the refresh button: the 8 dp padding on each side leaves 36 - 16 = 20 dp for the
 * drawn icon, the same as headerIcon.
 */
private val headerRefreshTap: Dp = 36.dp

/**
 * The widget UI. File rows open the file or folder, the header title opens the
 * configured view, and refresh runs [RefreshWidget].
 */
@Composable
fun WidgetBody(context: Context, content: WidgetContent?) {
    Column(
        modifier =
            GlanceModifier.fillMaxSize()
                .background(GlanceTheme.colors.background)
                .cornerRadius(20.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A null content means nothing has been loaded yet, so it is shown as a loading message
        // rather than as an error.
        when (content) {
            null -> Message("Loading…")
            WidgetContent.LoggedOut -> Message("Log in to Simple Nextcloud to use this widget")
            WidgetContent.NotConfigured -> Message("Long-press this widget to choose what it shows")
            is WidgetContent.Ready -> {
                Header(context, content)
                Spacer(GlanceModifier.height(6.dp))
                // The header stays visible when the list is empty, and the wording of the empty
                // state comes from the content itself.
                if (content.items.isEmpty()) {
                    Message(content.emptyMessage)
                } else {
                    LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                        // Row ids are derived from the file path rather than the index, so a row
                        // keeps its id when the list order changes between updates.
                        items(content.items.size, itemId = { content.items[it].file.path.hashCode().toLong() }) { index ->
                            ItemRow(context, content.account, content.items[index])
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Header(
    context: Context,
    ready: WidgetContent.Ready,
) {
    val config = ready.config
    // Tapping the title goes to the screen the widget mirrors: starred and recent open the
    // matching browse view, while a folder source opens the configured folder by its path and file
    // id.
    val viewIntent =
        when (config.source) {
            WidgetSource.STARRED -> QuickAccessIntents.showView(context, ready.account, BrowseView.STARRED)
            WidgetSource.RECENT -> QuickAccessIntents.showView(context, ready.account, BrowseView.RECENT)
            WidgetSource.FOLDER ->
                QuickAccessIntents.openFolder(context, ready.account, config.folderPath, config.fileId)
        }
    val iconRes =
        when (config.source) {
            WidgetSource.STARRED -> R.drawable.ic_widget_star
            WidgetSource.RECENT -> R.drawable.ic_widget_recent
            WidgetSource.FOLDER -> R.drawable.ic_widget_folder
        }
    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only this inner row carries the view intent, so a tap on the refresh icon next to it
        // does not also open the view; defaultWeight gives it the remaining width and pushes
        // refresh to the end.
        Row(
            modifier = GlanceModifier.defaultWeight().clickable(actionStartActivity(viewIntent)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                provider = ImageProvider(iconRes),
                contentDescription = null,
                modifier = GlanceModifier.size(headerIcon),
                colorFilter = ColorFilter.tint(GlanceTheme.colors.primary),
            )
            Spacer(GlanceModifier.width(8.dp))
            Text(
                text = ready.title,
                style = androidx.glance.text.TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 16.sp,
                    fontWeight = androidx.glance.text.FontWeight.Medium,
                ),
                maxLines = 1,
            )
        }
        // Padding around the icon gives the refresh button a larger tap target.
        Image(
            provider = ImageProvider(R.drawable.ic_widget_refresh),
            contentDescription = "Refresh",
            modifier =
                GlanceModifier.size(headerRefreshTap).padding(8.dp)
                    .clickable(actionRunCallback<RefreshWidget>(actionParametersOf())),
            colorFilter = ColorFilter.tint(GlanceTheme.colors.onSurfaceVariant),
        )
    }
}

@Composable
fun ItemRow(
    context: Context,
    account: Account,
    item: WidgetItem,
) {
    val file = item.file
    // Folders open inside the app by path and file id, while any other entry is handed to openFile
    // as a whole file.
    val tapIntent =
        if (file.isFolder) {
            QuickAccessIntents.openFolder(context, account, file.path, file.fileId)
        } else {
            QuickAccessIntents.openFile(context, account, file)
        }
    val icon =
        when {
            file.isFolder -> R.drawable.ic_widget_folder
            file.mimeType?.startsWith("image/") == true -> R.drawable.ic_widget_image
            else -> R.drawable.ic_widget_file
        }
    // The click action is on the whole row, padding included, so the full row width is a tap
    // target.
    Row(
        modifier =
            GlanceModifier.fillMaxWidth().padding(vertical = 6.dp)
                .clickable(actionStartActivity(tapIntent)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            provider = ImageProvider(icon),
            contentDescription = null,
            modifier = GlanceModifier.size(22.dp),
            colorFilter =
                ColorFilter.tint(
                    if (file.isFolder) GlanceTheme.colors.primary else GlanceTheme.colors.onSurfaceVariant,
                ),
        )
        Spacer(GlanceModifier.width(12.dp))
        // defaultWeight lets the name and subtitle take all width left after the icon, and each
        // line is cut to one line.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = file.name,
                style = androidx.glance.text.TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 14.sp),
                maxLines = 1,
            )
            Text(
                text = item.subtitle,
                style = androidx.glance.text.TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun Message(text: String) {
    // Shared by every status state and the empty-list case.
    Text(
        text = text,
        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 12.dp),
        style = androidx.glance.text.TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 13.sp),
    )
}
