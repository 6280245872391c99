/*
 * Holds a user's id and name, read from JSON keys "Id" and "Name".
 */
package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class EmbyUser(@SerialName("Id") val id: String, @SerialName("Name") val name: String)
