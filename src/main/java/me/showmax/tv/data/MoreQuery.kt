/*
 * Holds three plain string fields; unlike MediaStream, it is not serializable.
 */
package me.showmax.tv.data

data class MoreQuery(
    val title: String,
    val kind: String,
    val type: String,
)
