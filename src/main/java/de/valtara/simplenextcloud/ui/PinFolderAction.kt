/*
 * Callback that passes the bound file's path to the model's pinFolder each time it is invoked.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.FileViewModel
import de.valtara.simplenextcloud.data.CloudFile

internal class PinFolderAction(
    private val model: FileViewModel,
    private val file: CloudFile,
) : () -> Unit {
    override fun invoke() {
        model.pinFolder(file.path)
    }
}
