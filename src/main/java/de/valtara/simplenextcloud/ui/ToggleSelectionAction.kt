/*
 * Callback bound to one file that passes it to toggleSelection on the shared selected-paths state
 * each time it is invoked.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.data.CloudFile

internal class ToggleSelectionAction(
    private val file: CloudFile,
    private val selectedPaths: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPaths.toggleSelection(file)
    }
}
