/*
 * Callback object that forwards each BrowseView it receives to the model's showView.
 */
package de.valtara.simplenextcloud.ui

import de.valtara.simplenextcloud.BrowseView
import de.valtara.simplenextcloud.FileViewModel

internal class ShowViewAction(
    private val model: FileViewModel,
) : (BrowseView) -> Unit {
    override fun invoke(view: BrowseView) {
        model.showView(view)
    }
}
