package me.showmax.tv.data

/** Watched episodes matching the [played] query, capped at Limit=500. */
internal suspend fun fetchWatchedEpisodes(emby: Emby, played: Map<String, String>): List<Item> =
    emby.items(played + mapOf(
        "IncludeItemTypes" to "Episode",
        "Limit" to "500",
    ))
