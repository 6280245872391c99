package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of an item's `People`; type is "Actor", "Director", ... */
@Serializable
data class ItemPerson(
    @SerialName("Name") val name: String = "",
    @SerialName("Type") val type: String = "",
)
