package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.CloudFile

/**
 * The outcome of a file batch. Each file completes or fails on its own,
 * so a failure never halts the rest.
 */
data class FileBatchResult(
    val completed: List<CloudFile>,
    val failures: List<Pair<CloudFile, Exception>>,
)
