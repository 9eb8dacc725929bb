/*
 * WidgetStore persists these constant names as strings, so renaming one breaks saved configs.
 */
package de.valtara.simplenextcloud.widget

enum class WidgetSource {
    STARRED,
    RECENT,
    FOLDER,
}
