/*
 * Draws one season toggle in a lazy list by looking up the season at the given index and checking
 * whether its number is in the shared picked set. A click passes that membership result and the
 * picked state to seasonToggle, and seasonLabel supplies the content.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import me.showmax.tv.data.SeerrSeason

// Season-toggle pill: accent when picked, white with black text on focus.
@Composable
internal fun LazyItemScope.SeerrSeasonItem(
    items: List<SeerrSeason>,
    index: Int,
    picked: MutableState<Set<Int>>,
    deps: AppDeps,
) {
    val season = items[index]
    // Reading picked.value during composition means any change to the set recomposes this item,
    // which refreshes both the colour and the on value that the click handler captures.
    val on = picked.value.contains(season.seasonNumber)
    Button(
        onClick = { seasonToggle(on, season, picked) },
        colors = ButtonDefaults.colors(
            containerColor = if (on) Brand.accent else Brand.surface,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        content = { seasonLabel(season, deps) },
    )
}
