package me.showmax.tv.data

// A row of specific titles: fetch those exact titles by ref.
internal suspend fun Catalog.homeRowItems(spec: HomeRow): List<Item> = emby.itemsByIds(spec.refs)
