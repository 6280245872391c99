package me.showmax.tv.data

/** Watched movies matching the [played] query, capped at Limit=200. */
internal suspend fun fetchWatchedMovies(emby: Emby, played: Map<String, String>): List<Item> =
    emby.items(played + mapOf(
        "IncludeItemTypes" to "Movie",
        "Limit" to "200",
    ))
