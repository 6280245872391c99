package me.showmax.tv.data

import kotlin.coroutines.cancellation.CancellationException

/** Loads one Home row, falling back to an empty list if loading fails; a cancellation still stops it. */
internal suspend fun safeRows(block: suspend () -> List<Item>): List<Item> =
    try { block() } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
