/*
 * Wraps a FileViewModel as a no-argument callback whose invoke calls confirmInsecureHttp on it.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class ConfirmInsecureHttpAction(private val model: FileViewModel) : () -> Unit {
    override fun invoke() {
        confirm()
    }

    fun confirm() {
        model.confirmInsecureHttp()
    }
}
