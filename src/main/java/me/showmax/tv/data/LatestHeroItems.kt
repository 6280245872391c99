/*
 * Calls latest with a null first argument, both Movie and Series kinds, and 8.
 */
package me.showmax.tv.data

internal suspend fun Catalog.latestHeroItems(): List<Item> =
    latest(null, "Movie,Series", 8)
