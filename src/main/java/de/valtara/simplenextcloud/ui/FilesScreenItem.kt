/*
 * Draws one row of a lazy file list. It takes the CloudFile at the given index, builds a
 * remembered callback for each row action, and emits a FileRow followed by an inset divider. The
 * delete, rename, share and download callbacks are handed the shared holders deleteTarget,
 * renameTarget, sharing and pendingDownload. The selection callbacks are handed selectedPaths, and
 * open, move and copy go through the view model. The highlight and selection marks are read fresh
 * from state.highlightedPath and selectedPaths on every run, not remembered.
 */
package de.valtara.simplenextcloud.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valtara.simplenextcloud.FileUiState
import de.valtara.simplenextcloud.FileViewModel
import de.valtara.simplenextcloud.data.CloudFile

/**
 * The lazy list invokes this once per index, so items must hold at least as many entries as the
 * list's item count.
 */
class FilesScreenItem(
    private val items: List<CloudFile>,
    private val downloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val state: FileUiState,
    private val selecting: Boolean,
    private val selectedPaths: androidx.compose.runtime.MutableState<Set<String>>,
    private val model: FileViewModel,
    private val pendingDownload: androidx.compose.runtime.MutableState<CloudFile?>,
    private val deleteTarget: androidx.compose.runtime.MutableState<CloudFile?>,
    private val renameTarget: androidx.compose.runtime.MutableState<CloudFile?>,
    private val sharing: androidx.compose.runtime.MutableState<CloudFile?>,
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        flags: Int,
    ) {
        // Mark which arguments changed so the row can be skipped when none did.
        var flags = flags
        if ((flags and 6) == 0) flags = flags or (if (composer.changed(scope)) 4 else 2)
        if ((flags and 48) == 0) flags = flags or (if (composer.changed(index)) 32 else 16)
        // A changed scope or index leaves bit 2 or 16 unset, so the masked flags cannot equal 146
        // and the row is drawn again.
        if ((flags and 147) != 146 || !composer.skipping) {
            val row: @androidx.compose.runtime.Composable () -> Unit = {
                val file = items[index]
                // Each callback is rebuilt when a different file lands at this index. The holder
                // fields it captures are not remember keys.
                val onDownload = remember(file, downloadLauncher) { downloadAction(file, downloadLauncher, pendingDownload) }
                val isHighlighted = file.path == state.highlightedPath
                val isSelected = selectedPaths.value.contains(file.path)
                val onToggleSelection = remember(file, selectedPaths) { selectAction(file, selectedPaths) }
                // This callback is also keyed on selecting, so it is rebuilt when selection mode turns
                // on or off.
                val onLongClick = remember(selecting, selectedPaths, file, model) {
                    toggleSelectionAction(selecting, file, model, selectedPaths)
                }
                val onOpen = remember(model, file) { openFile(model, file) }
                // Only folders get an open-folder callback, and files pass null.
                val onOpenFolder = if (file.isFolder) remember(model, file) { openFolder(model, file) } else null
                val onDelete = remember(file) { deleteAction(file, deleteTarget) }
                val onMove = remember(model, file) { moveAction(model, file) }
                val onCopy = remember(model, file) { copyAction(model, file) }
                val onRename = remember(file) { renameAction(file, renameTarget) }
                val onShare = remember(file) { shareAction(file, sharing) }
                FileRow(
                    file = file,
                    highlighted = isHighlighted,
                    selecting = selecting,
                    selected = isSelected,
                    onToggleSelection = onToggleSelection,
                    onLongPress = onLongClick,
                    onOpen = onOpen,
                    onOpenFolder = onOpenFolder,
                    onDelete = onDelete,
                    onMove = onMove,
                    onCopy = onCopy,
                    onRename = onRename,
                    onShare = onShare,
                    onDownload = onDownload,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 76.dp),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
            }
            // The row is a composable lambda run with this composer.
            @Suppress("UNCHECKED_CAST")
            (row as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
            // Returning here bypasses skipToGroupEnd, which runs only on the skipped path.
            return
        }
        composer.skipToGroupEnd()
    }
}
