package me.showmax.tv.data

import kotlinx.serialization.Serializable

/**
 * A sub-tab of a page (e.g. "english", "arabic", "kids"). Without library_id the library is
 * guessed from the key; filter_type "genre" / "tag" / "folder" narrows it by filter_value. Null
 * flags leave the choice to the catalog's defaults.
 */
@Serializable
data class SubTab(
    val key: String,
    val title_ar: String = "",
    val title_en: String = "",
    val item_type: String? = null,
    val library_id: String? = null,
    val filter_type: String? = null,
    val filter_value: String = "",
    val show_top10: Boolean? = null,
    val show_trending: Boolean? = null,
)
