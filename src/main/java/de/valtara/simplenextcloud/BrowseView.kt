/*
 * Defines three fixed constants for choosing which set of files to browse.
 */
package de.valtara.simplenextcloud

enum class BrowseView { FILES, STARRED, RECENT }
