/*
 * Shows live TV channels as a grid of focusable cards and hands the chosen channel to the caller's
 * `onPlay`. `LiveTvGrid` either shows an empty-state message or lays out one `ChannelCard` per
 * channel. Each card forwards its click as `onPlay(ch)`. The caller's `FocusRequester` is attached
 * only when the list is non-empty, through the first card's outer modifier.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.showmax.tv.R
import me.showmax.tv.data.Item

/**
 * Live TV channel grid. The first channel takes [contentFocus].
 */
@Composable
fun LiveTvGrid(channels: List<Item>, contentFocus: FocusRequester, onPlay: (Item) -> Unit) {
    // With no channels, a message takes the grid's place.
    if (channels.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_channels), color = Brand.muted, fontSize = 18.sp)
        }
        // Returning here keeps the grid out of composition, so `contentFocus` is left unattached
        // when there are no channels.
        return
    }
    // Adaptive columns fit as many cells of at least 220dp as the width allows. For example, 960dp
    // minus 96dp of side padding leaves 864dp, and (864+18)/(220+18) is about 3.7, giving 3
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(220.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 48.dp, top = 80.dp, end = 48.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Keying by id keeps each card's composition and focus tied to its channel across list
        // changes, but two channels with the same id would make the lazy grid throw.
        items(channels, key = { it.id }) { ch ->
            val mod = Modifier.fillMaxWidth().then(if (ch == channels.first()) Modifier.focusRequester(contentFocus) else Modifier)
            ChannelCard(ch, mod, onClick = { onPlay(ch) })
        }
    }
}

/** One live channel: 16:9 logo card with LIVE badge and number, then the name and the current programme. */
@Composable
fun ChannelCard(ch: Item, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The dependency holder supplies the emby client used below to build the logo URL.
    val d = LocalDeps.current
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            shape = CardDefaults.shape(shape = RoundedCornerShape(10.dp)),
            scale = CardDefaults.scale(focusedScale = 1.07f),
            border = cardBorder(), glow = cardGlow(),
        ) {
            Box(
                Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF14223F), Color(0xFF0A1328)))),
                contentAlignment = Alignment.Center,
            ) {
                // `logo` is null when the channel has no "Primary" image tag, and then the channel
                // name is drawn in the card instead.
                val logo = ch.imageTags["Primary"]?.let { d.emby.image(ch.id, "Primary", it, 400) }
                if (logo != null) AsyncImage(logo, ch.name, Modifier.fillMaxSize().padding(22.dp), contentScale = ContentScale.Fit)
                else Text(ch.name, color = Brand.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Modifier order matters here: the first padding offsets the badge 8dp from the
                // corner, the red background fills only what follows, and the inner padding spaces
                // the text within the badge.
                Text(stringResource(R.string.live), Modifier.align(Alignment.TopStart).padding(8.dp)
                    .background(Color(0xFFE5484D), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The channel number is drawn only when present.
                ch.number?.let { Text(it, Modifier.align(Alignment.TopEnd).padding(8.dp), color = Brand.muted, fontSize = 13.sp) }
            }
        }
        Text(ch.name, Modifier.padding(top = 8.dp), color = Brand.text, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The programme line is dropped when there is no current programme or its name is null or
        // blank, so cards in a row can differ by one line in height.
        ch.currentProgram?.name?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Brand.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
