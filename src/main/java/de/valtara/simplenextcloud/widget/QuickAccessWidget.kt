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

import androidx.compose.runtime.produceState
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.material3.ColorProviders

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
                    val path = try {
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
                    widgets.saveItems(widgetId, path)
                    path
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
