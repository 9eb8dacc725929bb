/*
 * Wraps a FileViewModel as a no-argument callback whose invoke calls dismissInsecureHttp on it.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissInsecureHttpAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, FileViewModel::class.java, "dismissInsecureHttp", "dismissInsecureHttp()V", 0),
    Function0<Unit> {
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
