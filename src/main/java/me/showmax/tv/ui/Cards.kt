/*
 * Builds the TV browsing tiles and the horizontal rows that hold them, using Compose for TV cards.
 * ContentRow reads focus memory and the See-all callback from composition locals, lays out a
 * LazyRow of item tiles with an optional trailing See-all tile, and shares one FocusRequester so
 * that entering the row lands on a restored child or the first tile. The card composables share
 * one border, glow and shape. Each draws a title fallback beneath an asynchronously loaded image
 * whose URL comes from the client in LocalDeps. The composition locals all default to null and
 * must be provided higher in the tree to take effect.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardBorder
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.CardGlow
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.showmax.tv.R
import me.showmax.tv.data.Item
import me.showmax.tv.data.MoreQuery
import me.showmax.tv.data.ROW_PREVIEW
import me.showmax.tv.data.Row
import me.showmax.tv.data.SeerrMedia

/**
 * Null means no focus memory: rows then record no focus.
 */
val LocalFocusMemory = staticCompositionLocalOf<FocusMemory?> { null }
/**
 * Callback that opens a full list for a row's MoreQuery; ContentRow reads it once and hands it to
 * the See-all tile together with the row's query.
 */
val LocalOpenMore = staticCompositionLocalOf<((MoreQuery) -> Unit)?> { null }
/**
 * When null, clicking a request-service title does nothing.
 */
val LocalOpenSeerr = staticCompositionLocalOf<((SeerrMedia) -> Unit)?> { null }
/**
 * Opens a request-service list by (title, path); when null, tiles and See-all do nothing.
 */
val LocalOpenSeerrList = staticCompositionLocalOf<((String, String) -> Unit)?> { null }

/**
 * Entering the row restores its last focused child, falling back to [first].
 */
fun Modifier.enterFromStart(first: FocusRequester): Modifier =
    focusRestorer { first }

// Bebas Neue, used only for the rank numeral in RankedCard.
private val RankFont = FontFamily(Font(R.font.bebas_neue))

/** Tail tile of a long row that opens its full list. */
@Composable
fun SeeAllCard(
    modifier: Modifier = Modifier,
    wide: Boolean = false,
    onClick: () -> Unit,
) {
    // The slot is sized to match its neighbours, and the 64dp button is centred in it. In
    // portrait, 110dp × 22.5/11 gives a height of 225dp, the same as a 150dp-wide 2:3 poster. In
    // wide mode, 120dp × 157.5/120 gives 157.5dp, the same as a 280dp-wide 16:9 landscape card.
    Box(
        modifier = Modifier.width(if (wide) 120.dp else 110.dp)
            .aspectRatio(if (wide) 120f / 157.5f else 11f / 22.5f),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's modifier goes on this 64dp button, not on the outer slot, so any focus
        // requester or focus handling the caller attaches applies to the clickable circle. The
        // border is identical in both states, so only the fill, the content colour and the 1.15
        // scale change on focus.
        Surface(
            onClick = onClick,
            modifier = modifier.size(64.dp),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.15f),
            shape = ClickableSurfaceDefaults.shape(CircleShape),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
                focusedContainerColor = Color.White,
                focusedContentColor = Color.Black,
            ),
            border = ClickableSurfaceDefaults.border(
                border = Border(BorderStroke(2.dp, Color.White), shape = CircleShape),
                focusedBorder = Border(BorderStroke(2.dp, Color.White), shape = CircleShape),
            ),
        ) {
            // The arrow has no content description, so accessibility services announce nothing for
            // the icon itself.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                Modifier.size(36.dp),
            )
        }
    }
}

/**
 * Renders a titled row of item tiles. The rowKey defaults to the title, and passing null turns off
 * focus memory while the title is still used as the tile key. The state parameter lets a caller
 * hoist the scroll position so it outlives this composable.
 */
@Composable
fun ContentRow(
    row: Row,
    onOpen: (Item) -> Unit,
    rowKey: String? = row.title,
    state: LazyListState = rememberLazyListState(),
) {
    // An empty row emits nothing at all, not even its title or its top padding.
    if (row.items.isEmpty()) return
    // Composition locals are read here because the LazyRow content block is not a composable scope
    // and cannot read .current itself.
    val memory = LocalFocusMemory.current
    val openMore = LocalOpenMore.current
    Column(Modifier.padding(top = 18.dp)) {
        Text(
            row.title,
            color = Brand.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 48.dp, vertical = 8.dp),
        )
        // The requester is remembered so the same instance survives recomposition. A fresh one on
        // each pass would no longer be attached to the first tile that enterFromStart falls back
        // to.
        val startFocus = remember { FocusRequester() }
        LazyRow(
            state = state,
            modifier = Modifier.enterFromStart(startFocus),
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Rows with a "more" query show at most 10 tiles, followed by a
            // See-all tile when the row holds more than that.
            val visible = if (row.more == null) row.items else row.items.take(ROW_PREVIEW)
            // Keys must be unique within the row. Lazy lists reject duplicate keys, and the
            // See-all tile already uses the key "more". Only the first tile gets the requester
            // that enterFromStart falls back to; the focus memory is used only when a row key is given.
            val rowMemory = if (rowKey != null) memory else null
            // Each tile's content comes from ItemCardContent and is invoked with the item scope
            // and index i. The row key falls back to the title even when focus memory is off.
            items(
                visible.size,
                key = IndexedItemKey({ _, it -> it.id }, visible),
                contentType = ItemContentType(visible),
            ) { i -> ItemCardContent(visible, rowKey ?: row.title, rowMemory, startFocus, onOpen, row)(this, i) }
            // See-all needs both a query and strictly more items than ROW_PREVIEW. A row holding
            // exactly ROW_PREVIEW items shows them all with no See-all tile, and a larger row
            // shows the first ROW_PREVIEW items plus See-all.
            row.more?.let { query ->
                if (row.items.size > ROW_PREVIEW) {
                    // The fixed key "more" is what the tile ids must not collide with.
                    item("more") { MoreItemContent(rowKey ?: row.title, rowMemory, row, openMore, query)(this) }
                }
            }
        }
    }
}

/**
 * The focused border is removed, so focus on every card in this file is shown only by glow and
 * scale.
 */
@Composable
fun cardBorder(): CardBorder = CardDefaults.border(focusedBorder = Border.None)

/**
 * Focus glow is white at 22% alpha with a 14dp spread, applied to every card here.
 */
@Composable
fun cardGlow(): CardGlow = CardDefaults.glow(focusedGlow = Glow(Color.White.copy(alpha = 0.22f), 14.dp))

/**
 * One 8dp rounded shape shared by all cards, so the clip, glow and focus outline match across tile
 * types.
 */
private val cardShape = RoundedCornerShape(8.dp)

/**
 * Drawn as the first child in each card, so the image stacked above it covers it once loaded. The
 * title shows while loading, when no image arrives, or around a Fit image that doesn't fill the
 * box.
 */
@Composable
private fun TitleFallback(text: String) {
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Brand.surface, Color(0xFF162A55)))
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Up to three lines of the title; any longer text is cut off at the third line.
        Text(
            text,
            color = Brand.muted,
            fontSize = 14.sp,
            modifier = Modifier.padding(8.dp),
            maxLines = 3,
        )
    }
}

/** Ranked leaderboard tile: a large gradient numeral beside the poster. */
@Composable
fun RankedCard(rank: Int, item: Item, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Qualified by package because the name Row here refers to the imported data class.
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Bottom) {
        // offset shifts only the drawing, not the measured size, so the numeral sits 30dp lower
        // than its slot. With bottom alignment, its foot drops below the poster's bottom edge
        // without making the row taller.
        Text(
            rank.toString(),
            fontSize = 150.sp,
            fontFamily = RankFont,
            style = TextStyle(
                brush = Brush.verticalGradient(
                    listOf(Color.White, Brand.accentSoft, Brand.accent.copy(alpha = 0.35f)),
                ),
            ),
            modifier = Modifier
                .offset(y = 30.dp)
                .padding(end = 2.dp),
        )
        // The caller's modifier and click go to the poster alone, so only the poster takes focus
        // and the numeral is decoration.
        PosterCard(item, modifier, onClick)
    }
}

/** Landscape (16:9) tile. */
@Composable
fun WideCard(item: Item, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Image URLs come from the client supplied through LocalDeps.
    val emby = LocalDeps.current.emby
    Card(
        onClick = onClick,
        modifier = modifier
            .width(280.dp)
            .aspectRatio(16f / 9f),
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border = cardBorder(),
        glow = cardGlow(),
        shape = CardDefaults.shape(cardShape),
    ) {
        Box(
            Modifier.fillMaxSize().background(Brand.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            TitleFallback(item.name)
            // ContentScale.Fit shows the whole image without cropping, so an image of a different
            // ratio leaves bands where the fallback shows through.
            AsyncImage(
                model = emby.image(item.id, "Primary", item.imageTags["Primary"], 600),
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** 2:3 vertical poster tile. */
@Composable
fun PosterCard(item: Item, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Same layering as WideCard, but the image is cropped to fill the 2:3 frame.
    val emby = LocalDeps.current.emby
    Card(
        onClick = onClick,
        modifier = modifier.width(150.dp).aspectRatio(2f / 3f),
        scale = CardDefaults.scale(focusedScale = 1.10f),
        border = cardBorder(),
        glow = cardGlow(),
        shape = CardDefaults.shape(cardShape),
    ) {
        Box(
            Modifier.fillMaxSize().background(Brand.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            TitleFallback(item.name)
            AsyncImage(
                model = emby.posterUrl(item),
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** What a [Poster] shows over its image while focused. */
enum class FocusOverlay { Episode, Arrow }

/**
 * A tile of the given [width]: an episode still (16:9) with a play mark, or a 2:3 poster with an
 * arrow, the mark drawn only while the tile has focus.
 */
@Composable
fun Poster(item: Item, overlay: FocusOverlay, width: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val emby = LocalDeps.current.emby
    // Focus is tracked locally because the overlay icon has to be added or removed, which the
    // Card's own focus styling doesn't do.
    var focused by remember { mutableStateOf(false) }
    val episode = overlay == FocusOverlay.Episode
    // hasFocus is true when the card or any descendant holds focus, and flipping focused
    // recomposes the Box to show or hide the icon.
    Card(
        onClick = onClick,
        modifier = modifier.width(width).aspectRatio(if (episode) 16f / 9f else 2f / 3f)
            .onFocusChanged { focused = it.hasFocus },
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border = cardBorder(),
        glow = cardGlow(),
        shape = CardDefaults.shape(cardShape),
    ) {
        // Centre alignment places the overlay icon in the middle; the fallback and image fill the
        // whole box anyway.
        Box(Modifier.fillMaxSize().background(Brand.surface), contentAlignment = Alignment.Center) {
            TitleFallback(item.name)
            // Episode mode asks for the item's Primary image at 400, while poster mode uses the
            // client's poster URL.
            AsyncImage(
                model = if (episode) emby.image(item.id, "Primary", item.imageTags["Primary"], 400) else emby.posterUrl(item),
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn last, so the icon sits above the image; the 60% black circle keeps it readable
            // on light artwork.
            if (focused) {
                Icon(
                    if (episode) Icons.Filled.PlayArrow else Icons.AutoMirrored.Filled.ArrowForward,
                    null,
                    Modifier.size(32.dp).background(Color(0x99000000), CircleShape).padding(4.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** A clickable card in the row style (focus glow, scale-up, rounded corners) around [content]. */
@Composable
fun CardTile(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Imposes no size or content layout, so the caller's modifier and content decide both.
    Card(
        onClick = onClick,
        modifier = modifier,
        scale = CardDefaults.scale(focusedScale = 1.06f),
        border = cardBorder(),
        glow = cardGlow(),
        shape = CardDefaults.shape(cardShape),
    ) { content() }
}

/** Landscape (16:9) tile with a title, an optional subtitle and a bar
 *  showing the item's played percentage. */
@Composable
fun LandscapeCard(
    item: Item,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val emby = LocalDeps.current.emby
    // Converts a 0–100 percentage to a 0–1 fraction, so 37.5 becomes 0.375 and the bar fills 37.5%
    // of the width. It stays null when userData or the percentage is missing.
    val progress = item.userData?.playedPercentage?.let { it.toFloat() / 100f }
    // The 280dp column fixes the width, and the card fills it. The caller's modifier goes on the
    // card, not the column, so focus and click handling attach to the card.
    Column(
        Modifier.width(280.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f),
            scale = CardDefaults.scale(focusedScale = 1.08f),
            border = cardBorder(),
            glow = cardGlow(),
            shape = CardDefaults.shape(cardShape),
        ) {
            Box(
                Modifier.fillMaxSize().background(Brand.surface),
                contentAlignment = Alignment.TopStart,
            ) {
                // Episodes fall back to their series name so the tile reads as the show, matching
                // the caption below.
                TitleFallback(item.seriesName ?: item.name)
                AsyncImage(
                    // Episodes with their own Primary image use it; everything
                    // else uses the backdrop.
                    model = if (item.isEpisode && "Primary" in item.imageTags) {
                        emby.image(
                            item.id,
                            "Primary",
                            item.imageTags["Primary"],
                            600,
                        )
                    } else {
                        emby.backdropUrl(item, 600)
                    },
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // A progress of zero draws no bar, and a missing one draws none either.
                if (progress != null && progress > 0f) {
                    // Dim full-width track; the accent fill drawn after it is layered on top from
                    // the start edge.
                    Box(
                        Modifier.align(Alignment.BottomStart).fillMaxWidth()
                            .height(4.dp).background(Color(0x66FFFFFF)),
                    )
                    Box(
                        Modifier.align(Alignment.BottomStart)
                            .fillMaxWidth(fraction = progress)
                            .height(4.dp).background(Brand.accent),
                    )
                }
            }
        }
        Text(
            text = item.seriesName ?: item.name,
            color = Brand.text,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp),
        )
        // An explicit subtitle always wins. An episode with season 2, episode 5 and name "Pilot"
        // gives "S2:E5 · Pilot", and a missing number shows as 0. A non-episode with no subtitle
        // gets no second line, so the tile ends up shorter than its neighbours.
        val ep = subtitle ?: if (item.isEpisode) {
            "S${item.parentIndexNumber ?: 0}:E${item.indexNumber ?: 0} · ${item.name}"
        } else null
        if (ep != null) {
            Text(
                ep,
                color = Brand.muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
