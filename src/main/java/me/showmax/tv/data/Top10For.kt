/*
 * Passes the config, page key and type unchanged to the catalog's top10.
 */
package me.showmax.tv.data

internal suspend fun Catalog.top10For(config: AppConfig, pageKey: String, type: String): List<Item> =
    top10(config, pageKey, type)
