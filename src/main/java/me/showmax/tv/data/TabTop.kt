/*
 * Returns top10 results for the tab only when wantsTop10 is set, and an empty list otherwise.
 */
package me.showmax.tv.data

internal suspend fun Catalog.tabTop(
    wantsTop10: Boolean,
    config: AppConfig,
    pageKey: String,
    type: String
): List<Item> =
    if (wantsTop10) top10(config, pageKey, type) else emptyList()
