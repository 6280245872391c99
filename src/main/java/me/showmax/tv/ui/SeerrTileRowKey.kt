/*
 * Keys tiles by row title, tile path and index, so duplicate paths stay distinct.
 */
package me.showmax.tv.ui

internal fun seerrTileRowKey(title: String): (Int, Any?) -> String {
    return { index, item -> "$title-tile-${(item as SeerrTile).path}-$index" }
}
