/*
 * Wraps the model's refresh as a no-argument callback.
 */
package de.valtara.simplenextcloud

internal class RefreshAction(private val model: FileViewModel) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
