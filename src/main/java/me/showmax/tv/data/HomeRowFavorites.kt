/*
 * Fills the favorites home row straight from emby.favorites(), with no trimming or sorting.
 */
package me.showmax.tv.data

internal suspend fun Catalog.homeRowFavorites(): List<Item> = emby.favorites()
