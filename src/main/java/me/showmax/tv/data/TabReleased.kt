/*
 * Fetches a tab's recently released row by passing 24 to recentlyReleased.
 */
package me.showmax.tv.data

internal suspend fun Catalog.tabReleased(base: Map<String, String>, type: String) =
    recentlyReleased(base, type, 24)
