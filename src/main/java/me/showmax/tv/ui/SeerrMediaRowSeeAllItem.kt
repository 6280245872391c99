/*
 * Adds one "see all" card that opens the row's list path under its title. Nothing happens when
 * openList is null.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.seerrMediaRowSeeAll(
    title: String,
    listPath: String,
    openList: ((String, String) -> Unit)?,
) {
    item(key = "$title-see-all", contentType = "all") { SeeAllCard { openList?.invoke(title, listPath) } }
}
