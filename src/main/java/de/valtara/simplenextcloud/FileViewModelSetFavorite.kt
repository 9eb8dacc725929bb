/*
 * Marks or unmarks a remote path as a favourite by passing the flag to the model's client,
 * synchronously on the caller's thread.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account

internal class FileViewModelSetFavorite(
    private val model: FileViewModel,
    private val account: Account,
    private val path: String,
    private val favorite: Boolean,
) {
    fun run() {
        model.client.setFavorite(account, path, favorite)
    }
}
