/*
 * A screen's content is one of five states: Loading, Failed, or loaded as a grid of items, a
 * channel list, or page content.
 */
package me.showmax.tv.ui

import me.showmax.tv.data.Item
import me.showmax.tv.data.PageContent

/** Loading state of a screen's content. */
sealed interface Load {
    /**
     * Loading and Failed carry no data, so each has a single shared value and equal comparisons.
     */
    data object Loading : Load

    data object Failed : Load

    data class Grid(
        val items: List<Item>,
    ) : Load

    data class Channels(
        val channels: List<Item>,
    ) : Load

    data class Ready(
        val content: PageContent,
    ) : Load
}
