/*
 * Passes an upload item to onOpenItem, retitled with the last segment of file.targetPath, so
 * "docs/a.txt" gives "a.txt". A path without a slash is used whole.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.UploadFileProgress
import de.valtara.simplenextcloud.UploadQueueItem

internal class UploadItemOpener(
    private val onOpenItem: (UploadQueueItem) -> Unit,
    private val file: UploadFileProgress,
) : (UploadQueueItem) -> Unit {
    override fun invoke(item: UploadQueueItem) {
        onOpenItem(item.copy(title = file.targetPath.substringAfterLast('/')))
    }
}
