/*
 * Renders one file of an upload as its own indented queue row. The UploadQueueItem it builds keeps
 * the parent upload's id but carries only this file, with its relative path as title and its
 * target folder as subtitle. Opening the row goes through UploadItemOpener, which retitles the
 * item by target file name. The row is skipped under the same flag test as the file list.
 */
package de.valtara.simplenextcloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valtara.simplenextcloud.UploadFileProgress
import de.valtara.simplenextcloud.UploadQueueItem
import de.valtara.simplenextcloud.UploadStatus

class UploadQueueRowItem(
    private val items: List<UploadFileProgress>,
    private val upload: UploadQueueItem,
    private val onOpenItem: (UploadQueueItem) -> Unit,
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
        if ((flags and 147) != 146 || !composer.skipping) {
            val row: @androidx.compose.runtime.Composable () -> Unit = {
                val file = items[index]
                val item = UploadQueueItem(
                    id = upload.id,
                    title = file.relativePath,
                    subtitle = file.targetPath.substringBeforeLast('/', ""),
                    completed = false,
                    status = file.status,
                    error = file.error,
                    files = listOf(file),
                )
                val onOpen = remember(onOpenItem, file) { UploadItemOpener(onOpenItem, file) }
                UploadQueueRow(
                    item = item,
                    onOpen = onOpen,
                    modifier = Modifier.padding(start = 24.dp),
                    showCancelForActiveItem = upload.status == UploadStatus.FAILED && file.status == UploadStatus.QUEUED,
                )
            }
            // The row is a composable lambda run with this composer.
            @Suppress("UNCHECKED_CAST")
            (row as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
            return
        }
        composer.skipToGroupEnd()
    }
}
