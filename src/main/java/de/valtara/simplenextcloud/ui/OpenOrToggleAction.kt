/*
 * Tap handler for one file: in selection mode it toggles the file's selection, and otherwise
 * folders go to model.open and other files go to model.openFile.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.FileViewModel
import de.valtara.simplenextcloud.data.CloudFile

internal class OpenOrToggleAction(
    private val selecting: Boolean,
    private val file: CloudFile,
    private val model: FileViewModel,
    private val selectedPaths: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Selection mode is checked first, so a folder is never opened while selecting.
        if (selecting) {
            selectedPaths.toggleSelection(file)
        } else if (file.isFolder) {
            model.open(file)
        } else {
            model.openFile(file)
        }
    }
}
