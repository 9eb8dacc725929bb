/*
 * Fetches an account's favorites, sorts them, and hands the same sorted list to the cache and the
 * shortcut publisher before returning it.
 */
package de.valtara.simplenextcloud

import android.app.Application
import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile

/**
 * Loads [account]'s favorites sorted, caches them and publishes them as starred
 * folder shortcuts.
 */
internal suspend fun FileViewModel.loadFavoritesFor(account: Account): List<CloudFile> = sortedFiles(client.favorites(account)).also {
    // Caching runs before publishing, so if publishing throws, the cache already holds the new
    // list.
    favoritesStore.put(account, it)
    FolderShortcuts.publishStarred(getApplication<Application>(), account, it)
}
