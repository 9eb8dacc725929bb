/*
 * Download trigger for one file that first records the file as the pending download and then
 * starts the launcher with a suggested name.
 */
package de.valtara.simplenextcloud.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.data.CloudFile

internal class DownloadAction(
    private val file: CloudFile,
    private val downloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingDownload: MutableState<CloudFile?>,
) : () -> Unit {
    override fun invoke() {
        pendingDownload.value = file
        // Folders get a .zip suffix, so folder "Photos" suggests "Photos.zip", while file "a.txt"
        // keeps its own name.
        downloadLauncher.launch(if (file.isFolder) "${file.name}.zip" else file.name)
    }
}
