/*
 * Callback that hands its file to the model's stageTransfer with ClipboardMode.COPY, and
 * MoveAction differs only in the mode.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.ClipboardMode
import de.valtara.simplenextcloud.FileViewModel
import de.valtara.simplenextcloud.data.CloudFile

internal class CopyAction(
    private val model: FileViewModel,
    private val file: CloudFile,
) : () -> Unit {
    override fun invoke() {
        model.stageTransfer(file, ClipboardMode.COPY)
    }
}
