/*
 * Key function that returns null for every item it is given.
 */
package de.valtara.simplenextcloud.ui

internal object FilesListNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
