package me.showmax.tv.data

// Orders pairs by their second (string) value, largest first.
internal fun watchedSortComparator() =
    compareByDescending<Pair<Item, String>> { it.second }
