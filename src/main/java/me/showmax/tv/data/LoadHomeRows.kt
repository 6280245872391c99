package me.showmax.tv.data

/**
 * One configured home row may expand to several rows, hence a list.
 */
internal suspend fun Catalog.loadHomeRows(config: AppConfig, row: HomeRow): List<Row> =
    homeRows(config, row)
