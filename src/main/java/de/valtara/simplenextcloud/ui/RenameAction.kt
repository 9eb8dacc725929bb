/*
 * Callback that stores its file in the shared rename-target state when invoked.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.data.CloudFile

internal class RenameAction(
    private val file: CloudFile,
    private val renameTarget: MutableState<CloudFile?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = file
    }
}
