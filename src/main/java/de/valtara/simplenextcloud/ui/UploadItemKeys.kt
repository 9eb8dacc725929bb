/*
 * Maps a list index to key(items[index]), and an index outside items throws.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.UploadFileProgress

class UploadItemKeys(
    private val key: (UploadFileProgress) -> Any?,
    private val items: List<UploadFileProgress>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
