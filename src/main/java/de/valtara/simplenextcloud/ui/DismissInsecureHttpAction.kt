/*
 * Wraps a FileViewModel as a no-argument callback whose invoke calls dismissInsecureHttp on it.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class DismissInsecureHttpAction(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        dismiss()
    }

    /**
     * A receiver that is not a FileViewModel makes this cast throw ClassCastException.
     */
    fun dismiss() {
        (receiver as FileViewModel).dismissInsecureHttp()
    }
}
