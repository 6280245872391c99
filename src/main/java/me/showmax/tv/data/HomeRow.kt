/*
 * Describes one serializable home row by its type, with optional titles and references.
 */
package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Only type is required, so missing titles decode as empty and ref as null.
 */
@Serializable
data class HomeRow(
  val type: String,
  val title_ar: String = "",
  val title_en: String = "",
  val ref: String? = null,
  val refs: List<String> = emptyList(),
  val collections: List<CollectionSnap> = emptyList(),
)
