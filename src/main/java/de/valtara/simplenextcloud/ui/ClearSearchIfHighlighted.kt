/*
 * Resets the search text to an empty string when the state has a highlighted path, and leaves it
 * alone otherwise.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.runtime.MutableState

import de.valtara.simplenextcloud.FileUiState

internal fun clearSearchIfHighlighted(
    state: FileUiState,
    search: MutableState<String>,
) {
    if (state.highlightedPath != null) {
        search.value = ""
    }
}
