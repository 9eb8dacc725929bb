/*
 * Index-based wrapper that looks up items[index] and returns the contentType function's result for
 * that item.
 */
package de.valtara.simplenextcloud.ui

internal class FilesListContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
