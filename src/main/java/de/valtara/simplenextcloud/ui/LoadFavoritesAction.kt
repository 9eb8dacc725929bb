/*
 * Zero-argument callback that only calls the model's loadFavorites().
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class LoadFavoritesAction(
    private val model: FileViewModel,
) : () -> Unit {
    override fun invoke() {
        model.loadFavorites()
    }
}
