/*
 * Fetches a tab's added-items row by running query on base with DateCreated and 24.
 */
package me.showmax.tv.data

internal suspend fun Catalog.tabAddedItems(base: Map<String, String>, type: String) =
    query(base, type, "DateCreated", 24)
