/*
 * Gives tile row items no content type, as every item returns null.
 */
package me.showmax.tv.ui

internal fun seerrTileRowContentType(): (Int, Any?) -> Any? = { _, _ -> null }
