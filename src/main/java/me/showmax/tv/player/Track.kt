package me.showmax.tv.player

/** An audio or subtitle track as the player lists it: the VLC track id (-1 = off) and its name. */
data class Track(val id: Int, val name: String)
