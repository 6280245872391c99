package me.showmax.tv.ui

/**
 * Every item returns the same null content type, so all items share one reuse pool.
 */
private fun seerrMediaRowContentType(): (Int, Any?) -> Any? = { _, _ -> null }
