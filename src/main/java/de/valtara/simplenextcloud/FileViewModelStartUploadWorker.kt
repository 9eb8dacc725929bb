/*
 * Starts the upload for one queued job and branches on whether its source is a single file or a
 * folder tree. For a file, one progress entry with the remote path and total byte size is stored
 * on the item before the model uploads it. For a folder, the tree URI is opened as a DocumentFile
 * and passed to the model with the target folder path and the resuming flag.
 */
package de.valtara.simplenextcloud

import android.app.Application
import androidx.documentfile.provider.DocumentFile
import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.NextcloudPath

internal class FileViewModelStartUploadWorker(
    private val job: UploadJob,
    private val model: FileViewModel,
    private val account: Account,
) {
    fun run() {
        when (val source = job.source) {
            is UploadSource.File -> {
                val progress = UploadFileProgress(
                    relativePath = job.item.title,
                    targetPath = NextcloudPath.child(job.item.subtitle, job.item.title),
                    totalBytes = source.size,
                )
                model.updateUploadItem(job.item.id) { item ->
                    item.copy(files = listOf(progress))
                }
                model.uploadFile(account, job.item.id, progress, source)
            }

            is UploadSource.Folder -> {
                model.uploadFolder(
                    account,
                    job.item.id,
                    requireNotNull(
                        DocumentFile.fromTreeUri(
                            model.getApplication<Application>(),
                            source.uri
                        )
                    ),
                    NextcloudPath.child(job.item.subtitle, job.item.title),
                    job.resuming,
                )
            }
        }
    }
}
