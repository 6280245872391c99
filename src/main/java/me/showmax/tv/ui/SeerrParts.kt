package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.showmax.tv.data.QuotaPart
import me.showmax.tv.data.SeerrMedia
import me.showmax.tv.data.SeerrSeason

/** A TMDB image URL for [path] at [size] ("w185", "w780", ...); null without a path. */
fun tmdb(path: String?, size: String): String? = path?.let { "https://image.tmdb.org/t/p/$size$it" }

/** The request service's language code for the session language. */
fun lang(ar: Boolean) = if (ar) "ar" else "en"

/** A request-service title as a 2:3 poster card; opening it goes through [LocalOpenSeerr]. */
@Composable
fun SeerrCard(item: SeerrMedia, modifier: Modifier = Modifier) {
    val open = LocalOpenSeerr.current
    CardTile(onClick = { open?.invoke(item) }, modifier = modifier.width(158.dp).aspectRatio(2f / 3f)) {
        Box(Modifier.fillMaxSize().background(Brand.surface), contentAlignment = Alignment.Center) {
            // The title stays visible until the poster loads, or if it never does.
            Text(item.displayTitle, color = Brand.muted, fontSize = 14.sp, maxLines = 3, modifier = Modifier.padding(8.dp))
            AsyncImage(item.poster("w342"), item.displayTitle, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { AvailabilityPill(item) }
        }
    }
}

/** The title's request status as a coloured pill; nothing for a title never requested. */
@Composable
fun AvailabilityPill(media: SeerrMedia) {
    val deps = LocalDeps.current
    val (label, color) = when (media.availability) {
        5 -> localized(deps, "متوفر", "Available") to Color(0xFF22C55E)
        4 -> localized(deps, "متوفر جزئياً", "Partly available") to Color(0xFF86EFAC)
        3 -> localized(deps, "قيد المعالجة", "Processing") to Brand.accentSoft
        2 -> localized(deps, "قيد الانتظار", "Pending") to Color(0xFFEAB308)
        else -> return
    }
    Text(
        label, color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(color, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** The user's request quota of one kind: "Movies 2/5", or only the count when unlimited. */
@Composable
fun QuotaChip(label: String, q: QuotaPart) {
    Text(
        "$label ${q.used}" + (q.limit?.let { "/$it" } ?: ""),
        // Amber once the quota is used up.
        color = if (q.restricted) Color(0xFFFFB86B) else Brand.text, fontSize = 14.sp,
        modifier = Modifier.background(Brand.badge, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** Release date, director, producers and the next episode of a title, each under its label. */
@Composable
fun Facts(media: SeerrMedia) {
    val deps = LocalDeps.current
    val facts = listOfNotNull(
        (media.releaseDate ?: media.firstAirDate)?.let { localized(deps, "تاريخ الإصدار", "Release date") to it },
        media.credits.crew.filter { it.job == "Director" }.joinToString(", ") { it.name }.ifBlank { null }
            ?.let { localized(deps, "الإخراج", "Director") to it },
        (media.productionCompanies + media.networks).joinToString(", ") { it.name }.ifBlank { null }
            ?.let { localized(deps, "الإنتاج", "Production") to it },
        media.nextEpisodeToAir?.let { e ->
            localized(deps, "الحلقة القادمة", "Next episode") to "S${e.seasonNumber}:E${e.episodeNumber} · ${e.airDate.orEmpty()}"
        },
    )
    Row(Modifier.padding(horizontal = 48.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(40.dp)) {
        facts.forEach { (label, value) ->
            Column(Modifier.widthIn(max = 280.dp)) {
                Text(label, color = Brand.muted, fontSize = 13.sp)
                Text(value, color = Brand.text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Label of the button that plays an available title from the library. */
@Composable
internal fun RowScope.PlayButtonLabel(deps: AppDeps) = with(ButtonLabel(localized(deps, "تشغيل", "Play"))) { invoke() }

/** Label of the inert button of a title already requested. */
@Composable
internal fun RowScope.RequestedButtonLabel(deps: AppDeps) = with(ButtonLabel(localized(deps, "تم الطلب", "Requested"))) { invoke() }

/** Label of the inert button of a title available but not found in the library. */
@Composable
internal fun RowScope.WatchButtonLabel(deps: AppDeps) = with(ButtonLabel(localized(deps, "متوفر للمشاهدة", "Available to watch"))) { invoke() }

/** Picks [season] for the request when it isn't picked ([on] false), else drops it. */
internal fun seasonToggle(on: Boolean, season: SeerrSeason, picked: MutableState<Set<Int>>) {
    picked.value = if (on) picked.value - season.seasonNumber else picked.value + season.seasonNumber
}

/** "S2 · 10 episodes" in the session language. */
@Composable
internal fun seasonLabel(season: SeerrSeason, deps: AppDeps) {
    Text(
        localized(deps, "S${season.seasonNumber} · ${season.episodeCount} حلقة", "S${season.seasonNumber} · ${season.episodeCount} episodes"),
        fontSize = 13.sp,
    )
}
