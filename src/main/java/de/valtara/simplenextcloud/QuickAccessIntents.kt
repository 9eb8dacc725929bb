/*
 * Builds explicit intents that send MainActivity to a folder, a file or a browse view of one
 * account, and turns such intents back into QuickAccessRequest values. Every builder goes through
 * base for the action, URI, flags and account extras, then adds its own extras, which parse reads
 * back according to the action.
 */
package de.valtara.simplenextcloud

import android.content.Context
import android.content.Intent
import android.net.Uri

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.decodeCloudFile
import de.valtara.simplenextcloud.data.encodeCloudFile

import org.json.JSONObject

object QuickAccessIntents {

    private const val ACTION_SHOW_VIEW = "de.valtara.simplenextcloud.action.SHOW_VIEW"
    private const val ACTION_OPEN_FOLDER = "de.valtara.simplenextcloud.action.OPEN_FOLDER"
    private const val ACTION_OPEN_FILE = "de.valtara.simplenextcloud.action.OPEN_FILE"

    private const val EXTRA_SERVER = "server"
    private const val EXTRA_USERNAME = "username"
    private const val EXTRA_VIEW = "view"
    private const val EXTRA_PATH = "path"
    private const val EXTRA_FILE_ID = "fileId"
    private const val EXTRA_FILE = "file"

    /**
     * The URI key prefers the file id and falls back to the path; both still go in as extras, and
     * a null fileId comes back as null from parse.
     */
    fun openFolder(context: Context, account: Account, path: String, fileId: String?): Intent =
        base(context, account, ACTION_OPEN_FOLDER, "folder", fileId ?: path)
            .putExtra(EXTRA_PATH, path)
            .putExtra(EXTRA_FILE_ID, fileId)

    /**
     * The whole CloudFile travels as the JSON text from encodeCloudFile, and parse rebuilds it
     * with decodeCloudFile.
     */
    fun openFile(context: Context, account: Account, file: CloudFile): Intent =
        base(context, account, ACTION_OPEN_FILE, "file", file.fileId ?: file.path)
            .putExtra(EXTRA_FILE, encodeCloudFile(file).toString())

    /**
     * The enum constant name is both the URI key and the extra; BrowseView.valueOf in parse throws
     * for a name that is no longer a constant.
     */
    fun showView(context: Context, account: Account, view: BrowseView): Intent =
        base(context, account, ACTION_SHOW_VIEW, "view", view.name)
            .putExtra(EXTRA_VIEW, view.name)

    /**
     * Returns null only for an unknown action; a known action with a missing server, username or
     * required extra throws IllegalArgumentException from requireNotNull.
     */
    fun parse(intent: Intent): QuickAccessRequest? {
        val server = intent.getStringExtra(EXTRA_SERVER)
        val username = intent.getStringExtra(EXTRA_USERNAME)
        return when (intent.action) {
            ACTION_SHOW_VIEW -> QuickAccessRequest.ShowView(
                requireNotNull(server), requireNotNull(username),
                BrowseView.valueOf(requireNotNull(intent.getStringExtra(EXTRA_VIEW)))
            )
            ACTION_OPEN_FOLDER -> QuickAccessRequest.OpenFolder(
                requireNotNull(server), requireNotNull(username),
                requireNotNull(intent.getStringExtra(EXTRA_PATH)),
                intent.getStringExtra(EXTRA_FILE_ID)
            )
            ACTION_OPEN_FILE -> QuickAccessRequest.OpenFile(
                requireNotNull(server), requireNotNull(username),
                decodeCloudFile(JSONObject(requireNotNull(intent.getStringExtra(EXTRA_FILE))))
            )
            else -> null
        }
    }

    private fun base(
        context: Context,
        account: Account,
        action: String,
        kind: String,
        key: String
    ): Intent =
        Intent(action)
            .setClass(context, MainActivity::class.java)
            .setData(
                Uri.Builder()
                    .scheme("simplenextcloud")
                    .authority(kind)
                    .appendPath(key)
                    .build()
            )
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            .putExtra(EXTRA_SERVER, account.serverUrl)
            .putExtra(EXTRA_USERNAME, account.username)

    /**
     * Neither checks the action, so both return null for intents that lack these extras.
     */
    internal fun pathOf(intent: Intent): String? = intent.getStringExtra(EXTRA_PATH)
    internal fun fileIdOf(intent: Intent): String? = intent.getStringExtra(EXTRA_FILE_ID)
}
