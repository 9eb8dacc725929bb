/*
 * Persists each widget's settings and its last fetched files in one private preferences file, with
 * keys of the form widget id, dot, field. save and config round-trip the settings, saveItems and
 * lastItems cache the file list, and remove clears both.
 */
package de.valtara.simplenextcloud.widget

import android.content.Context
import android.content.SharedPreferences

import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.decodeCloudFiles
import de.valtara.simplenextcloud.data.encodeCloudFiles

class WidgetStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    /**
     * Returns null only when no source was stored. Path and name are then read as required because
     * save writes them together, and an unknown source name makes valueOf throw.
     */
    fun config(widgetId: Int): WidgetConfig? {
        val source = preferences.getString("$widgetId.source", null)
            ?.let { WidgetSource.valueOf(it) }
            ?: return null
        return WidgetConfig(
            source = source,
            folderPath = preferences.getString("$widgetId.path", null)!!,
            folderName = preferences.getString("$widgetId.name", null)!!,
            fileId = preferences.getString("$widgetId.fileId", null),
        )
    }

    fun save(widgetId: Int, config: WidgetConfig) {
        preferences.edit()
            .putString("$widgetId.source", config.source.name)
            .putString("$widgetId.path", config.folderPath)
            .putString("$widgetId.name", config.folderName)
            .putString("$widgetId.fileId", config.fileId)
            .apply()
    }

    fun lastItems(widgetId: Int): List<CloudFile> =
        preferences.getString("$widgetId.items", null)?.let(::decodeCloudFiles) ?: emptyList()

    fun saveItems(widgetId: Int, files: List<CloudFile>) {
        preferences.edit().putString("$widgetId.items", encodeCloudFiles(files)).apply()
    }

    /**
     * Matches the id followed by a dot, so removing widget 1 leaves the keys of widget 12
     * untouched.
     */
    fun remove(widgetId: Int) {
        preferences.edit().apply {
            preferences.all.keys
                .filter { it.startsWith("$widgetId.") }
                .forEach { remove(it) }
        }.apply()
    }
}
