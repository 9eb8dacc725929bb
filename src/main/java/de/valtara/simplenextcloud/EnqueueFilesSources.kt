/*
 * Turns picked content URIs into pairs of a name and an upload source by querying each one through
 * the resolver, in input order.
 */
package de.valtara.simplenextcloud

import android.content.ContentResolver
import android.net.Uri

/**
 * Resolves each picked [uris] into its display name and upload source, reading the
 * document's display name, size and mime type. A document without metadata fails
 * the whole batch.
 */
internal suspend fun enqueueFilesSources(uris: List<Uri>, resolver: ContentResolver): List<Pair<String, UploadSource.File>> {
    // map stops at the first URI that throws, so the caller gets either every pair or an
    // exception, never a partial list.
    return uris.map { uri ->
        resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                check(cursor.moveToFirst())
                // Column indexes follow the projection order: 0 is the display name and 1 the
                // size, and an empty cursor has already failed the check.
                val name = cursor.getString(0)
                // An unknown size is passed on as -1.
                val size = if (cursor.isNull(1)) -1L else cursor.getLong(1)
                // The mime type comes from the resolver, not the cursor, and may be null.
                name to UploadSource.File(uri, size, resolver.getType(uri))
            } ?: error("The selected document has no metadata")
    }
}
