/*
 * Passes the config, page key and type unchanged to the catalog's trending.
 */
package me.showmax.tv.data

internal suspend fun Catalog.trendingFor(config: AppConfig, pageKey: String, type: String): List<Item> =
    trending(config, pageKey, type)
