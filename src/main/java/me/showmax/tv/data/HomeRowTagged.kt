package me.showmax.tv.data

// A tag row: the most recently added movies and series carrying that tag.
internal suspend fun Catalog.homeRowTagged(spec: HomeRow): List<Item> = emby.items(mapOf("Tags" to spec.ref, "IncludeItemTypes" to "Movie,Series", "Limit" to "40", "SortBy" to "DateCreated", "SortOrder" to "Descending"))
