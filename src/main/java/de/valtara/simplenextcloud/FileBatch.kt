/*
 * Applies one operation to each cloud file, sorting every file into completed or failed in a
 * FileBatchResult, and checks by slash-separated path strings whether files may be pasted into a
 * destination.
 */
package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.data.CloudFile
import java.util.concurrent.CancellationException

/**
 * Runs [operation] on each file, collecting successes and failures
 * independently. Cancellation isn't captured but rethrown.
 */
fun performFileBatch(files: List<CloudFile>, operation: (CloudFile) -> Unit): FileBatchResult {
    val completed = mutableListOf<CloudFile>()
    val failures = mutableListOf<Pair<CloudFile, Exception>>()
    for (file in files) {
        try {
            operation(file)
            completed += file
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failures += file to e
        }
    }
    return FileBatchResult(completed, failures)
}

/**
 * Whether [files] can be pasted into [destination] without moving a
 * file into the folder it already is in or moving a folder into itself
 * or its own subtree.
 */
fun canPasteFiles(files: List<CloudFile>, destination: String): Boolean =
    files.isNotEmpty() && files.none { file ->
        val source = file.path
        // For example, "/a/b.txt" gives "/a"; a path with no slash gives empty.
        val sourceParent = source.substringBeforeLast('/', "")
        // The trailing slash keeps folder "/a/b" from blocking sibling destination "/a/bc".
        destination == sourceParent ||
            (file.isFolder && (destination == source || destination.startsWith("$source/")))
    }
