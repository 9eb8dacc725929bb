/*
 * Zero-argument callback that only calls the model's refresh().
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class RefreshAction(
    private val model: FileViewModel,
) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
