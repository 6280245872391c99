/*
 * Builds the channels home row by passing through whatever emby.channels() returns, unfiltered.
 */
package me.showmax.tv.data

internal suspend fun Catalog.homeRowChannels(): List<Item> = emby.channels()
