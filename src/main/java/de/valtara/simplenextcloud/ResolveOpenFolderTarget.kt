/*
 * Finds the current folder for a quick-access target whose path may have changed since it was
 * recorded.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.NextcloudException
import java.net.HttpURLConnection

/**
 * Resolves an [QuickAccessRequest.OpenFolder] target to the folder [fileId] names:
 * first by its recorded [QuickAccessRequest.OpenFolder.path]; if that path is gone (404)
 * or now holds another file, by looking [fileId] up in the account. Any other failure
 * propagates.
 */
internal suspend fun FileViewModel.resolveOpenFolderTarget(account: Account, target: QuickAccessRequest.OpenFolder, fileId: String): CloudFile? {
    val byPath = try {
        client.stat(account, target.path)
    } catch (e: NextcloudException) {
        // Only a missing path falls back to the id lookup, and any other server error reaches the
        // caller.
        if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) throw e
        null
    }
    // The id check guards against a reused path: if the path now stats to id 57 while the target
    // wants 42, the account is searched for 42 instead, and a null from the 404 takes the same
    // branch.
    return if (byPath?.fileId == fileId) byPath else client.findByFileId(account, fileId)
}
