/*
 * Wraps a FileViewModel as a no-argument callback whose invoke calls confirmInsecureHttp on it.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmInsecureHttpAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, FileViewModel::class.java, "confirmInsecureHttp", "confirmInsecureHttp()V", 0),
    Function0<Unit> {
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
