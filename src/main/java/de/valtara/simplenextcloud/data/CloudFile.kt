/*
 * Defines the file model and its JSON form. FavoritesStore uses that form to cache each account's
 * favourites in private preferences, keyed by cacheIdentity.
 */
package de.valtara.simplenextcloud.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One file or folder on the server. */
data class CloudFile(
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val size: Long,
    val modified: Long?,
    val mimeType: String?,
    val etag: String?,
    val fileId: String?,
    val favorite: Boolean = false,
)

/**
 * JSONObject.put with a null value removes the key, so null fields are left out of the output.
 */
fun encodeCloudFile(file: CloudFile): JSONObject = JSONObject()
    .put("name", file.name).put("path", file.path).put("isFolder", file.isFolder).put("size", file.size)
    .put("modified", file.modified).put("mimeType", file.mimeType).put("etag", file.etag)
    .put("fileId", file.fileId).put("favorite", file.favorite)

/**
 * A missing modified stays null. optString returns "" for a missing key, so missing text fields
 * become null, and so do empty ones.
 */
fun decodeCloudFile(o: JSONObject): CloudFile = CloudFile(
    o.getString("name"), o.getString("path"), o.getBoolean("isFolder"), o.getLong("size"),
    if (o.has("modified")) o.getLong("modified") else null, o.optString("mimeType").ifEmpty { null },
    o.optString("etag").ifEmpty { null }, o.optString("fileId").ifEmpty { null }, o.optBoolean("favorite"),
)

fun encodeCloudFiles(files: List<CloudFile>): String = JSONArray(files.map(::encodeCloudFile)).toString()

/**
 * Decodes the whole array; malformed JSON throws JSONException.
 */
fun decodeCloudFiles(json: String): List<CloudFile> =
    JSONArray(json).let { array -> (0 until array.length()).map { decodeCloudFile(array.getJSONObject(it)) } }

/** The last known favourites of each account, for the Starred view and the widget when offline. */
class FavoritesStore(context: Context) {
    private val preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    /**
     * An account with nothing stored gets an empty list.
     */
    fun get(account: Account): List<CloudFile> =
        preferences.getString(cacheIdentity(account), null)?.let(::decodeCloudFiles) ?: emptyList()

    /**
     * Replaces the whole stored list; apply writes it in the background.
     */
    fun put(account: Account, files: List<CloudFile>) {
        preferences.edit().putString(cacheIdentity(account), encodeCloudFiles(files)).apply()
    }
}
