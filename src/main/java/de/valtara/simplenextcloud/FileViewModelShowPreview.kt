/*
 * Shows the image preview for one file. It waits on an already running prefetch when one is handed
 * over, and otherwise loads the preview itself, with decoding or loading done on the IO
 * dispatcher. Each result is written to state only if the previewed path still matches this file,
 * so a late result for a file the user has already left is dropped.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class FileViewModelShowPreview(
    private val adoptedPrefetch: Deferred<ByteArray>?,
    private val model: FileViewModel,
    private val file: CloudFile,
    private val account: Account,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val outcome = runCatching {
            // use the adopted prefetch if there is one, else load the preview; both off the main thread
            if (adoptedPrefetch != null) {
                val bytes = adoptedPrefetch.await()
                withContext(Dispatchers.IO) { decodePreview(model, file, bytes) }
            } else {
                withContext(Dispatchers.IO) { loadPreview(model, file, account) }
            }
        }
        outcome.onSuccess { bytes ->
            if (model._state.value.previewFile?.path == file.path) {
                model._state.update { it.copy(previewImage = bytes, isPreviewLoading = false) }
                // prefetch the neighbouring images
                model.prefetchAdjacentImages(account, file)
            }
        }
        outcome.onFailure { cause ->
            if (model._state.value.previewFile?.path == file.path) {
                model._state.update {
                    it.copy(isPreviewLoading = false, previewError = cause.userMessage())
                }
            }
        }
    }
}
