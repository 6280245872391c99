/*
 * Builds the metadata row for a catalogue item. formatRuntime and seasonsLabel turn raw item
 * fields into text, returning null when there is nothing to show. MetaLine uses null to decide
 * whether to draw each part. Badge draws a chip that is either filled white with black text or
 * outlined. MetaLine lays out its parts in a fixed order: quality badges, official rating, star
 * rating, year, runtime or seasons, then genres.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import me.showmax.tv.R
import me.showmax.tv.data.Item
import me.showmax.tv.data.Quality

/** "1h 51m" / "1 س 51 د" from a 100ns runTimeTicks value. */
fun formatRuntime(ticks: Long?, arabic: Boolean): String? {
    if (ticks == null) return null
    // One minute is 600,000,000 ticks of 100ns, and integer division drops the leftover seconds.
    // For example, 66,600,000,000 ticks gives 111 minutes, so h=1 and m=51, which formats as "1h
    // 51m".
    val totalMin = (ticks / 600_000_000L).toInt()
    // Runtimes under one minute, and negative ticks, give null, so no runtime text is drawn.
    if (totalMin <= 0) return null
    val h = totalMin / 60
    val m = totalMin % 60
    return when {
        arabic && h > 0 -> "$h س $m د"
        arabic -> "$m د"
        h > 0 -> "${h}h ${m}m"
        else -> "${m}m"
    }
}

/** Season count label for a series, with a separate string for a single season. Null if unknown. */
@Composable
fun seasonsLabel(count: Int?): String? = when {
    // Zero and negative counts are treated as unknown, the same as null.
    count == null || count <= 0 -> null
    count == 1 -> stringResource(R.string.season_count_one)
    else -> stringResource(R.string.seasons_count, count)
}

/** Small bordered/filled label chip — resolution ("4K"), rating, etc. */
@Composable
fun Badge(text: String, filled: Boolean = false) {
    Text(
        text = text,
        color = if (filled) Color.Black else Brand.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(if (filled) Color.White else Color.Transparent, RoundedCornerShape(4.dp))
            .border(1.dp, if (filled) Color.White else Brand.muted, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** Metadata row: badges + rating + year + runtime/seasons + genres. */
@Composable
fun MetaLine(item: Item, quality: Quality?, arabic: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Resolution gets the filled chip and HDR gets the outlined one. Either is skipped when
        // quality or that field is null.
        quality?.resolution?.let { Badge(it, filled = true) }
        quality?.hdr?.let { Badge(it) }
        item.officialRating?.takeIf { it.isNotBlank() }?.let { Badge(it) }
        // A rating of zero or less is hidden. A value of 7.46 shows as " 7.5" beside the star.
        item.communityRating?.takeIf { it > 0 }?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Star, contentDescription = null, tint = Color(0xFFFFC53D), modifier = Modifier.size(16.dp))
                Text(" %.1f".format(r), color = Brand.text, fontSize = 15.sp)
            }
        }
        item.productionYear?.let { Text("$it", color = Brand.text, fontSize = 15.sp) }
        // For a series, the season count replaces the runtime. The arabic flag only affects the
        // runtime text.
        val runtime = if (item.isSeries) seasonsLabel(item.childCount) else formatRuntime(item.runTimeTicks, arabic)
        runtime?.let { Text(it, color = Brand.text, fontSize = 15.sp) }
        if (item.genres.isNotEmpty()) {
            // At most three genres are shown, on one line, cut off with an ellipsis if they are
            // too long.
            Text(item.genres.take(3).joinToString(" • "), color = Brand.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
