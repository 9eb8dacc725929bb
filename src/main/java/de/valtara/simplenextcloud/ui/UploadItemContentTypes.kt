/*
 * Maps a list index to contentType(items[index]), and an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.UploadFileProgress

class UploadItemContentTypes(
    private val contentType: (UploadFileProgress) -> Any?,
    private val items: List<UploadFileProgress>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
