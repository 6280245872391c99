/*
 * Calls latest on the catalog with a null first argument, the given type and 8.
 */
package me.showmax.tv.data

internal suspend fun Catalog.latestForType(type: String): List<Item> = latest(null, type, 8)
