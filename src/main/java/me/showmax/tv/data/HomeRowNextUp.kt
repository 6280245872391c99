/*
 * Fills the next-up home row from emby.nextUp(), returned as-is with no limit applied here.
 */
package me.showmax.tv.data

internal suspend fun Catalog.homeRowNextUp(): List<Item> = emby.nextUp()
