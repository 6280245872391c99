package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * Page configuration: localized titles, sub-tabs and optional
 * top-10 collection and trending tag references.
 */
@Serializable
data class PageConfig(
    val title_ar: String = "",
    val title_en: String = "",
    val subtabs: List<SubTab> = emptyList(),
    val top10_collection: String? = null,
    val trending_tag: String? = null,
)
