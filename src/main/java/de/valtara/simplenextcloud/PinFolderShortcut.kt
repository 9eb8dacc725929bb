/*
 * Pins a launcher shortcut for a folder, skipping a server round trip when the caller already has
 * its metadata.
 */
package de.valtara.simplenextcloud

import android.app.Application
import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile

/**
 * Pins a home-screen shortcut for the folder at [path] of [account]. [known] is used
 * when given; otherwise the folder is `stat`ed first. Returns the result of
 * [FolderShortcuts.pin].
 */
suspend fun FileViewModel.pinFolderShortcut(account: Account, known: CloudFile?, path: String): Boolean {
    // A non-null known file skips the stat entirely, so its fields are used as given without
    // checking them against path.
    val source = known ?: client.stat(account, path)
    return FolderShortcuts.pin(getApplication<Application>(), account, source)
}
