package de.valtara.simplenextcloud.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** How many folders the Recents screen keeps (newest-first, then oldest are pruned). */
const val MAX_RECENT_FOLDERS = 15

/** How many files the Recents screen keeps (newest-first, then oldest are pruned). */
const val MAX_RECENT_FILES = 20

/**
 * Pure logic behind the Recents feature.
 *
 * Records [file] at the top of the list. Any earlier entry with the same path is replaced, so
 * revisiting or re-uploading a file moves it to the top instead of piling up duplicates.
 */
fun List<RecentEntry>.recorded(file: CloudFile, action: RecentAction, at: Long): List<RecentEntry> {
    val existing = firstOrNull { it.file.path == file.path }
    val entry = RecentEntry(
        file = file,
        action = action,
        at = at,
        // Uploads mark the entry; a later visit keeps a mark set earlier.
        uploadedHere = (action == RecentAction.UPLOADED) || (existing?.uploadedHere == true),
    )
    // Opening a folder drops the unmarked folder entries above it — see `isStrictAncestor`.
    val rest = filter { other ->
        other.file.path != file.path &&
            (!file.isFolder || action != RecentAction.OPENED ||
                !other.file.isFolder || other.uploadedHere ||
                !isStrictAncestor(other.file.path, file.path))
    }
    // Two independent caps: up to MAX_RECENT_FOLDERS folders plus MAX_RECENT_FILES files.
    val newFirst = compareByDescending<RecentEntry> { it.at }
    return ((listOf(entry) + rest)
        .filter { it.file.isFolder }.take(MAX_RECENT_FOLDERS) +
        (listOf(entry) + rest)
            .filter { !it.file.isFolder }.take(MAX_RECENT_FILES))
        .sortedWith(newFirst)
}

/**
 * Re-points recents after a remote folder moved/renamed from [oldPath] to [newPath] (directly or
 * in an ancestor). An entry exactly at the old path becomes the new path; every file beneath it
 * gets the same prefix swap. Each rebased entry's `file.name` is refreshed to the new basename.
 */
fun List<RecentEntry>.rebased(oldPath: String, newPath: String): List<RecentEntry> = map { entry ->
    val updated = rebasePath(entry.file.path, oldPath, newPath) ?: return@map entry
    entry.copy(
        file = entry.file.copy(name = updated.substringAfterLast('/'), path = updated),
    )
}

/** Drops [path] and everything beneath it, for a deleted remote folder. */
fun List<RecentEntry>.withoutTree(path: String): List<RecentEntry> =
    filter { rebasePath(it.file.path, path, path) == null }

/** The prefix swap behind [rebased]; null when [path] is outside the moved tree. */
fun rebasePath(path: String, oldPrefix: String, newPrefix: String): String? {
    return when {
        path == oldPrefix -> newPrefix
        oldPrefix.isEmpty() || path.startsWith("$oldPrefix/") -> NextcloudPath.child(
            newPrefix,
            path.removePrefix(oldPrefix),
        )
        else -> null
    }
}

/** True when [ancestor] is a *strict* parent dir of [path]. The root (empty) is never an ancestor. */
private fun isStrictAncestor(ancestor: String, path: String): Boolean {
    if (ancestor.isEmpty()) return false
    return path.startsWith("$ancestor/")
}

/** Encodes recent entries as one JSON array string. */
fun encodeRecents(entries: List<RecentEntry>): String {
    val array = JSONArray()
    entries.forEach { entry ->
        array.put(JSONObject()
            .put("file", encodeCloudFile(entry.file))
            .put("action", entry.action.name)
            .put("", entry.at)
            .put("uploadedHere", entry.uploadedHere),
        )
    }
    return array.toString()
}

/** Inverse of [encodeRecents]. */
fun decodeRecents(json: String): List<RecentEntry> {
    val array = JSONArray(json)
    return (0 until array.length()).map { index ->
        val o = array.getJSONObject(index)
        RecentEntry(
            file = decodeCloudFile(o.getJSONObject("file")),
            action = RecentAction.valueOf(o.getString("action")),
            at = o.getLong(""),
            uploadedHere = o.getBoolean("uploadedHere"),
        )
    }
}

enum class RecentAction { OPENED, UPLOADED }

data class RecentEntry(val file: CloudFile, val action: RecentAction, val at: Long, val uploadedHere: Boolean)

/** Keeps each account's recent entries on the device. */
class RecentStore(context: Context) {
    private val preferences = context.getSharedPreferences("recents", Context.MODE_PRIVATE)

    fun list(account: Account): List<RecentEntry> =
        preferences.getString(cacheIdentity(account), null)?.let(::decodeRecents) ?: emptyList()

    fun update(account: Account, change: (List<RecentEntry>) -> List<RecentEntry>) {
        preferences.edit().putString(cacheIdentity(account), encodeRecents(change(list(account)))).apply()
    }

    fun record(account: Account, file: CloudFile, action: RecentAction) =
        update(account) { it.recorded(file, action, System.currentTimeMillis()) }
}
