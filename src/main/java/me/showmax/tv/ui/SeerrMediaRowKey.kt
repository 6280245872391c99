/*
 * Keys items by title, media type, id and index, so duplicates stay distinct.
 */
package me.showmax.tv.ui

import me.showmax.tv.data.SeerrMedia

internal fun seerrMediaRowKey(title: String): (Int, Any?) -> String {
    return { index, item -> "$title-${(item as SeerrMedia).mediaType}-${item.id}-$index" }
}
