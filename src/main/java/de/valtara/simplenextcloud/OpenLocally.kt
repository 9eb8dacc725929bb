/*
 * Opens a cloud file by resolving it to a local URI on the IO dispatcher and writing either the
 * URI or an error message into the shared UI state.
 */
package de.valtara.simplenextcloud

import android.app.Application

import de.valtara.simplenextcloud.data.Account
import de.valtara.simplenextcloud.data.CloudFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Resolves [file] to a local URI off the main thread and publishes it for opening;
 * a failure becomes the error message.
 */
internal suspend fun FileViewModel.openLocally(application: Application, file: CloudFile, account: Account) {
    // Exceptions thrown while resolving are caught here and reported through the state rather than
    // thrown to the caller.
    runCatching { withContext(Dispatchers.IO) { resolveLocalUri(application, file, account) } }
        .onSuccess { mediaUri ->
            _state.update {
                // Both branches clear isLoading, and a file without a mime type is opened as
                // generic binary data.
                it.copy(
                    isLoading = false,
                    openMediaUri = mediaUri,
                    openMediaMimeType = file.mimeType ?: "application/octet-stream"
                )
            }
        }
        .onFailure { e -> _state.update { it.copy(isLoading = false, errorMessage = userMessage(e)) } }
}
