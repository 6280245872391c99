package me.showmax.tv.data

// Continue watching row.
internal suspend fun Catalog.homeRowResume(): List<Item> = emby.resume()
