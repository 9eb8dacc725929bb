/*
 * Zero-argument callback that only calls the model's up().
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class UpAction(
    private val model: FileViewModel,
) : () -> Unit {
    override fun invoke() {
        model.up()
    }
}
