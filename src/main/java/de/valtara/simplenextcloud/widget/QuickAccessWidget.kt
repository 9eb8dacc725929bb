/*
 * Renders a home-screen widget whose list comes from recent files, starred files or one server
 * folder, depending on the widget's stored configuration. provideGlance reads a refresh stamp from
 * the widget's Glance state and runs load on the IO dispatcher, showing null content until it
 * returns. load turns the account and configuration into a LoggedOut, NotConfigured or Ready
 * result. The starred and folder sources store each successful list and show the stored one when
 * fetching throws. refresh writes a new stamp and then requests an update, so the content is
 * loaded again.
 */
package de.valtara.simplenextcloud.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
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
import androidx.glance.material3.ColorProviders
import androidx.glance.text.Text
import de.valtara.simplenextcloud.BrowseView
import de.valtara.simplenextcloud.QuickAccessIntents
import de.valtara.simplenextcloud.R
import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.AccountStore
import de.valtara.simplenextcloud.data.FavoritesStore
import de.valtara.simplenextcloud.data.NextcloudClient
import de.valtara.simplenextcloud.data.NextcloudException
import de.valtara.simplenextcloud.data.RecentStore
import de.valtara.simplenextcloud.data.TrustedCertificates
import de.valtara.simplenextcloud.sortedFiles
import de.valtara.simplenextcloud.ui.darkColors
import de.valtara.simplenextcloud.ui.formatSize
import de.valtara.simplenextcloud.ui.lightColors
import de.valtara.simplenextcloud.ui.locationSubtitle
import de.valtara.simplenextcloud.ui.recentSubtitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Quick-access widget showing recent, starred or folder entries, reloaded whenever
 * [REFRESH_STAMP] changes.
 */
class QuickAccessWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The integer app-widget id is the key that WidgetStore uses for this widget's
        // configuration and stored items.
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideContent {
            // A new stamp restarts the producer below, which reloads the content.
            val stamp = currentState(REFRESH_STAMP)
            // The content starts as null, so WidgetBody must handle a not-yet-loaded state; the
            // stamp key restarts the producer on each refresh.
            val content = produceState<WidgetContent?>(null, stamp) {
                // load does disk and network work, so it must stay off the main thread.
                value = withContext(Dispatchers.IO) { load(context, widgetId) }
            }
            // Light and dark colours from the app theme.
            GlanceTheme(colors = ColorProviders(light = lightColors, dark = darkColors)) {
                WidgetBody(context, content.value)
            }
        }
    }

    /**
     * Fetch everything a render needs. Network errors for the starred and folder sources fall back
     * to the last stored list.
     */
    fun load(context: Context, widgetId: Int): WidgetContent {
        // A missing account wins over a missing configuration, so a logged-out user never sees the
        // setup prompt.
        val tokens = AccountStore(context).load() ?: return WidgetContent.LoggedOut
        val widgets = WidgetStore(context)
        // A var, because the folder branch may replace the configuration after relocating a moved
        // folder.
        var config = widgets.config(widgetId) ?: return WidgetContent.NotConfigured
        val client = NextcloudClient(TrustedCertificates.client(context))
        // One timestamp for the whole load, so every recent subtitle is measured from the same
        // instant.
        val now = System.currentTimeMillis()

        return when (config.source) {
            WidgetSource.RECENT -> {
                // Recent entries come only from local storage, so this branch needs no fallback.
                val items = RecentStore(context).list(tokens).map { entry ->
                    WidgetItem(entry.file, recentSubtitle(entry, now))
                }
                WidgetContent.Ready(tokens, config, "Recent", items, "Folders and files you open appear here")
            }
            WidgetSource.STARRED -> {
                val store = FavoritesStore(context)
                // runCatching catches any exception from the fetch, the sort or the store write,
                // and the stored list is used instead.
                val fresh = runCatching { client.favorites(tokens).sortedFiles().also { store.put(tokens, it) } }
                val files = fresh.getOrElse { store.get(tokens) }
                WidgetContent.Ready(
                    tokens, config, "Starred",
                    files.map { WidgetItem(it, locationSubtitle(it)) }, "Nothing starred yet"
                )
            }
            WidgetSource.FOLDER -> {
                val fresh = runCatching {
                    val listed = try {
                        client.list(tokens, config.folderPath)
                    } catch (failure: NextcloudException) {
                        // On a 404 the folder may have been moved or renamed: find it by its fileId,
                        // store the new path and list that instead.
                        val id = config.fileId
                        // Any other status, or a 404 with no stored fileId, is rethrown and ends
                        // with the stored item list.
                        if (failure.statusCode != 404 || id == null) throw failure
                        val entry = client.findByFileId(tokens, id) ?: throw failure
                        config = config.copy(folderPath = entry.path, folderName = entry.name)
                        // Saving the new path lets later loads list the folder directly. For
                        // example, if /A is renamed to /B, listing /A returns 404, the lookup by
                        // fileId finds /B, and /B is saved and listed.
                        widgets.save(widgetId, config)
                        client.list(tokens, entry.path)
                    }.sortedFiles()
                    // The stored copy is updated only after a successful listing.
                    widgets.saveItems(widgetId, listed)
                    listed
                }
                val files = fresh.getOrElse { widgets.lastItems(widgetId) }
                WidgetContent.Ready(
                    tokens, config, config.folderName,
                    files.map { WidgetItem(it, if (it.isFolder) "Folder" else formatSize(it.size)) },
                    "This folder is empty"
                )
            }
        }
    }

    companion object {
        /** Datastore key bumped by [refresh] so the widget reloads its content. */
        internal val REFRESH_STAMP = longPreferencesKey("refresh")

        /** Reload [id] in place: bump the stamp, then recompose. */
        suspend fun refresh(context: Context, id: GlanceId) {
            // nanoTime gives a new value on each call, so the key changes and the producer
            // reloads.
            updateAppWidgetState(context, id) { prefs -> prefs[REFRESH_STAMP] = System.nanoTime() }
            // Writing the state alone does not redraw the widget; update recomposes it with the
            // new stamp.
            QuickAccessWidget().update(context, id)
        }
    }
}

/*
 * Renders a Glance home-screen widget from a WidgetContent value. WidgetBody shows a status
 * message when content is null, logged out or not configured. For ready content it draws a header,
 * then either the content's empty message or a lazy list of file rows. Header and ItemRow each
 * build an activity intent through QuickAccessIntents and attach it as a click action, choosing
 * the target from the configured source or the file kind. The header's refresh icon runs the
 * RefreshWidget callback instead of starting an activity, and all colors come from GlanceTheme.
 */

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
