/*
 * Adapts an item key function to lookup by index by reading items[index] first.
 */
package de.valtara.simplenextcloud.ui

internal class FilesListKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
