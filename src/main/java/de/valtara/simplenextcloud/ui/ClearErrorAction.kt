/*
 * Zero-argument callback that only calls the model's clearError().
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class ClearErrorAction(
    private val model: FileViewModel,
) : () -> Unit {
    override fun invoke() {
        model.clearError()
    }
}
