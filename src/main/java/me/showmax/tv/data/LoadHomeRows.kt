/*
 * Loads one home row by running HomeRowLoader.load inside a new coroutine scope, so any coroutines
 * it starts there finish before the rows return.
 */
package me.showmax.tv.data

import kotlinx.coroutines.coroutineScope

internal suspend fun Catalog.loadHomeRows(config: AppConfig, row: HomeRow): List<Row> =
    coroutineScope { HomeRowLoader(row, this@loadHomeRows, config).load(this) }
