/*
 * Holds a quick-access request parsed from an intent, which is a folder, a file or a browse view.
 * Each request is tagged with the server and username it was made for, so the caller can check it
 * against the signed-in account with belongsTo.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.NextcloudPath

sealed interface QuickAccessRequest {
    val serverUrl: String
    val username: String

    data class OpenFolder(
        override val serverUrl: String,
        override val username: String,
        val path: String,
        val fileId: String?
    ) : QuickAccessRequest

    data class OpenFile(
        override val serverUrl: String,
        override val username: String,
        val file: CloudFile
    ) : QuickAccessRequest

    data class ShowView(
        override val serverUrl: String,
        override val username: String,
        val view: BrowseView
    ) : QuickAccessRequest

    /**
     * Server URLs are compared after normalizeServerUrl, and usernames are compared exactly.
     */
    fun belongsTo(account: Account): Boolean =
        NextcloudPath.normalizeServerUrl(account.serverUrl) == NextcloudPath.normalizeServerUrl(serverUrl) &&
            account.username == username
}
