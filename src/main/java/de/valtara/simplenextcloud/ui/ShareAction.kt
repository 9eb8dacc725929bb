/*
 * Callback that stores its file through setSharing on the shared sharing state when invoked.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.data.CloudFile

internal class ShareAction(
    private val file: CloudFile,
    private val sharing: MutableState<CloudFile?>,
) : () -> Unit {
    override fun invoke() {
        sharing.setSharing(file)
    }
}
