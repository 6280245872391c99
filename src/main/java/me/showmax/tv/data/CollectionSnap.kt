/*
 * Keeps a serializable collection snapshot and maps it to an Item, where a missing image tag
 * yields an empty map or list.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoded input may omit them.
 */
@Serializable
data class CollectionSnap(
    val id: String,
    val name: String = "",
    val overview: String = "",
    val image_tag: String? = null,
    val backdrop_tag: String? = null,
    val members: List<String> = emptyList(),
) {
    // Presents the collection as a "BoxSet" Item.
    fun asItem() = Item(
        id = id, name = name, type = "BoxSet",
        overview = overview.ifBlank { null },
        imageTags = image_tag?.let { mapOf("Primary" to it) } ?: emptyMap(),
        backdropImageTags = listOfNotNull(backdrop_tag),
    )
}
