/*
 * Callback that sends the file's path and the negation of its captured favorite flag to the
 * model's setFavorite.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel
import de.valtara.simplenextcloud.data.CloudFile

internal class FavoriteAction(
    private val model: FileViewModel,
    private val file: CloudFile,
) : () -> Unit {
    override fun invoke() {
        model.setFavorite(file.path, !file.favorite)
    }
}
