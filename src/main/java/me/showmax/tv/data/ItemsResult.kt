package me.showmax.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Generic paged API result: `{ Items: [...], TotalRecordCount: n }`
 */
@Serializable
data class ItemsResult(
    @SerialName("Items") val items: List<Item> = emptyList(),
    @SerialName("TotalRecordCount") val totalRecordCount: Int = 0
)
