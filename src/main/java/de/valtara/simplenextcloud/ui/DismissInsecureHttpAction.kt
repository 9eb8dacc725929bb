/*
 * Wraps a FileViewModel as a no-argument callback whose invoke calls dismissInsecureHttp on it.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel

internal class DismissInsecureHttpAction(private val model: FileViewModel) : () -> Unit {
    override fun invoke() {
        dismiss()
    }

    fun dismiss() {
        model.dismissInsecureHttp()
    }
}
