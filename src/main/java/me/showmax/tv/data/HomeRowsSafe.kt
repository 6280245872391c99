package me.showmax.tv.data

/** Loads one Home row, falling back to an empty list if loading fails. */
internal suspend fun safeRows(block: suspend () -> List<Item>): List<Item> =
    try { block() } catch (e: Throwable) { emptyList() }
