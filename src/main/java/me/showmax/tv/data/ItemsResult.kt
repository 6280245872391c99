package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Generic paged API result: `{ Items: [...], TotalRecordCount: n }`
 */
@Serializable
data class ItemsResult(
    val Items: List<Item> = emptyList(),
    val TotalRecordCount: Int = 0
)
