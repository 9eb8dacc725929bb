/*
 * Suspending helper that animates the file list to the highlighted entry, waits three seconds, and
 * then asks the model to clear the highlight, so it must run inside a coroutine.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.foundation.lazy.LazyListState

import de.valtara.simplenextcloud.FileUiState
import de.valtara.simplenextcloud.FileViewModel

import kotlinx.coroutines.delay

internal suspend fun scrollToHighlightedItem(
    fileListState: LazyListState,
    highlightedIndex: Int,
    state: FileUiState,
    model: FileViewModel,
) {
    // Outside the root folder the list starts with one extra entry before the files.
    val headerOffset =
        if (state.path.isEmpty()) {
            0
        } else {
            1
        }
    // Example: highlighted index 4 in a subfolder scrolls to list item 5, while at the root it
    // scrolls to item 4.
    fileListState.animateScrollToItem(highlightedIndex + headerOffset)
    delay(3_000)
    model.clearHighlight()
}
