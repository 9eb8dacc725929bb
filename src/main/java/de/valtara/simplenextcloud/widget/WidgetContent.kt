/*
 * Represents what a widget can show as a closed set of states, so a when over it can check every
 * case.
 */
package de.valtara.simplenextcloud.widget

import de.valtara.simplenextcloud.data.Account

sealed interface WidgetContent {
    data object LoggedOut : WidgetContent
    data object NotConfigured : WidgetContent

    data class Ready(
        val account: Account,
        val config: WidgetConfig,
        val title: String,
        val items: List<WidgetItem>,
        val emptyMessage: String,
    ) : WidgetContent
}
