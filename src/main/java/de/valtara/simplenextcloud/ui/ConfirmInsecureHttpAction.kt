/*
 * Wraps a FileViewModel as a no-argument callback whose invoke calls confirmInsecureHttp on it.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class ConfirmInsecureHttpAction(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        confirm()
    }

    /**
     * A receiver that is not a FileViewModel makes this cast throw ClassCastException.
     */
    fun confirm() {
        (receiver as FileViewModel).confirmInsecureHttp()
    }
}
