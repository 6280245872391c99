package me.showmax.tv.data

import kotlinx.serialization.Serializable

@Serializable data class EmbyUser(val Id: String, val Name: String)
