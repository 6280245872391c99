/*
 * Gives media row items no content type, as every item returns null.
 */
package me.showmax.tv.ui

internal fun seerrMediaRowContentType(): (Int, Any?) -> Any? = { _, _ -> null }
