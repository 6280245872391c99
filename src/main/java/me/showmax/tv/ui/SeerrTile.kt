package me.showmax.tv.ui

/** A tile with a [name], an optional [image], a Seerr [path] and a [logo] flag. */
data class SeerrTile(val name: String, val image: String?, val path: String, val logo: Boolean)
