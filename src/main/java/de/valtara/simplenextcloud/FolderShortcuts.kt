/*
 * Builds launcher shortcuts that open cloud folders. Each shortcut ID is an account-derived prefix
 * plus the folder's file ID, so lookups can be narrowed to one account and a folder maps to one
 * ID. Pinning and the starred list both build shortcuts through info. Renames rewrite the path in
 * matching pinned and dynamic shortcuts, and deleted folders are disabled by ID.
 */
package de.valtara.simplenextcloud

import android.content.Context

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile
import de.valtara.simplenextcloud.data.rebasePath
import de.valtara.simplenextcloud.data.cacheIdentity

/**
 * Launcher shortcuts for folders: pinned shortcuts on request and a bounded list of
 * dynamic shortcuts for starred folders, keyed per account.
 */
object FolderShortcuts {
    /**
     * Starred folders beyond the first four eligible ones are dropped, not queued.
     */
    private const val MAX_STARRED_SHORTCUTS = 4

    /**
     * Only the first 16 characters of the account identity are used; ownShortcuts selects an
     * account's shortcuts by matching this prefix.
     */
    private fun prefix(account: Account): String =
        "folder-${cacheIdentity(account).take(16)}-"

    private fun id(account: Account, fileId: String): String =
        "${prefix(account)}$fileId"

    private fun info(
        context: Context,
        account: Account,
        folder: CloudFile,
        rank: Int = 0,
    ): ShortcutInfoCompat {
        // Throws IllegalArgumentException when the server gave no file ID, because the ID is what
        // makes the shortcut ID stable; publishStarred filters such folders out beforehand.
        val fileId = requireNotNull(folder.fileId) {
            "Nextcloud did not provide a file ID for ${folder.name}"
        }
        return ShortcutInfoCompat.Builder(context, id(account, fileId))
            .setShortLabel(folder.name)
            .setLongLabel("/${folder.path}")
            .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_shortcut_folder))
            .setIntent(QuickAccessIntents.openFolder(context, account, folder.path, fileId))
            .setRank(rank)
            .build()
    }

    /**
     * @return whether the pin request was sent; false when the launcher does not support
     * pinned shortcuts.
     */
    fun pin(context: Context, account: Account, folder: CloudFile): Boolean {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
        val shortcut = info(context, account, folder)
        val existing = ShortcutManagerCompat.getShortcuts(
            context,
            ShortcutManagerCompat.FLAG_MATCH_PINNED,
        )
        // When this folder is already pinned, it is re-enabled (disable may have turned it off)
        // and its label and intent are refreshed before the request is sent.
        if (existing.any { it.id == shortcut.id }) {
            ShortcutManagerCompat.enableShortcuts(context, listOf(shortcut))
            ShortcutManagerCompat.updateShortcuts(context, listOf(shortcut))
        }
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }

    /**
     * This replaces every dynamic shortcut of the app, including other accounts' ones. Rank
     * follows list order after filtering: the third eligible folder gets rank 2.
     */
    fun publishStarred(context: Context, account: Account, favorites: List<CloudFile>) {
        ShortcutManagerCompat.setDynamicShortcuts(
            context,
            favorites
                .filter { it.isFolder && it.fileId != null }
                .take(MAX_STARRED_SHORTCUTS)
                .mapIndexed { index, folder ->
                    info(context, account, folder, index)
                },
        )
    }

    /**
     * Shortcuts whose stored path rebasePath rejects are left untouched. The rebuilt folder takes
     * its name from the last path segment, so "a/b/c" yields "c". Updates are only sent when
     * something matched.
     */
    fun rebase(context: Context, account: Account, oldPath: String, newPath: String) {
        ownShortcuts(context, account).mapNotNull { shortcut ->
            val path = QuickAccessIntents.pathOf(shortcut.intent) ?: return@mapNotNull null
            val migrated = rebasePath(path, oldPath, newPath) ?: return@mapNotNull null
            // Throws if a shortcut intent carries a path but no file ID.
            val fileId = requireNotNull(QuickAccessIntents.fileIdOf(shortcut.intent))
            info(
                context,
                account,
                CloudFile(
                    migrated.substringAfterLast('/'),
                    migrated,
                    true,
                    0L,
                    null,
                    null,
                    null,
                    fileId,
                ),
            )
        }
            .takeIf { it.isNotEmpty() }
            ?.let { ShortcutManagerCompat.updateShortcuts(context, it) }
    }

    fun disable(context: Context, account: Account, fileId: String, name: String) {
        ShortcutManagerCompat.disableShortcuts(
            context,
            listOf(id(account, fileId)),
            "$name no longer exists",
        )
    }

    fun clearDynamic(context: Context) {
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
    }

    private fun ownShortcuts(context: Context, account: Account): List<ShortcutInfoCompat> {
        // A shortcut can be both pinned and dynamic and so can appear under both flags; distinctBy
        // keeps one copy.
        val flags = ShortcutManagerCompat.FLAG_MATCH_PINNED or
            ShortcutManagerCompat.FLAG_MATCH_DYNAMIC
        return ShortcutManagerCompat.getShortcuts(context, flags)
            .filter { it.id.startsWith(prefix(account)) }
            .distinctBy { it.id }
    }
}
