/*
 * Lists the five layouts a Row can use; Row defaults to Poster.
 */
package me.showmax.tv.data

enum class RowStyle {
    Poster,

    Landscape,

    Ranked,

    Channel,

    Card,
}
