/*
 * Returns null for every argument it is given.
 */
package de.valtara.simplenextcloud.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
