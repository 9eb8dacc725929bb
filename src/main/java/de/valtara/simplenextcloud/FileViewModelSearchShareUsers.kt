/*
 * Runs one user search for the share dialog and writes the result into the model's state flow.
 * Non-blank queries wait 250 ms first, and then the client search runs on the IO dispatcher. Both
 * success and failure clear isSearchingShareUsers, so the busy state ends either way.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class FileViewModelSearchShareUsers(
    private val query: String,
    private val model: FileViewModel,
    private val account: Account,
    private val isFolder: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Debounce non-blank queries before searching.
        if (query.isNotBlank()) delay(250)
        val outcome = runCatching {
            withContext(Dispatchers.IO) {
                // Groups are requested in the search only when the share target is a folder.
                model.client.searchShareUsers(account, query, includeGroups = isFolder)
            }
        }
        outcome.onSuccess { users ->
            model._state.update { it.copy(shareUsers = users, isSearchingShareUsers = false) }
        }
        // A failed search empties the list, so results from an earlier query are not shown next to
        // the error.
        outcome.onFailure { cause ->
            if (cause is kotlinx.coroutines.CancellationException) throw cause
            model._state.update {
                it.copy(
                    shareUsers = emptyList(),
                    isSearchingShareUsers = false,
                    shareError = cause.userMessage(),
                )
            }
        }
    }
}
