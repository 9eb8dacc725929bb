/*
 * Pairs a cloud file with the subtitle text displayed for it.
 */
package de.valtara.simplenextcloud.widget

import de.valtara.simplenextcloud.data.CloudFile

data class WidgetItem(
    val file: CloudFile,
    val subtitle: String,
)
