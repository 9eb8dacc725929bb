/*
 * Callback that stores its file in the shared sharing state when invoked.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.data.CloudFile

internal class ShareAction(
    private val file: CloudFile,
    private val sharing: MutableState<CloudFile?>,
) : () -> Unit {
    override fun invoke() {
        sharing.value = file
    }
}
