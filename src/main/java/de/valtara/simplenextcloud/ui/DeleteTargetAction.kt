/*
 * Callback that stores its file in the shared delete-target state when invoked.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.data.CloudFile

internal class DeleteTargetAction(
    private val file: CloudFile,
    private val deleteTarget: MutableState<CloudFile?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = file
    }
}
