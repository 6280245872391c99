/*
 * Calls recentlyReleased with an empty map, the given type and 11.
 */
package me.showmax.tv.data

internal suspend fun Catalog.recentlyReleasedFor(type: String): List<Item> =
    recentlyReleased(emptyMap(), type, 11)
