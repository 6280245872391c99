package me.showmax.tv.data

/** A titled row of items, drawn in the given [style]. */
data class Row(
    val title: String,
    val items: List<Item>,
    val style: RowStyle = RowStyle.Poster,
    val more: MoreQuery? = null,
)
