/*
 * Shows the details of one item loaded through the emby client and lets the user play it, change
 * its flags or move on to related items. A LaunchedEffect fills the shared state: the item, its
 * quality, and for a series the seasons, the next-up episode and the selected season. A second
 * effect loads that season's episodes whenever the selection changes. The screen draws a backdrop
 * under two gradients, then a LazyColumn of rows: a header with metadata and PlayButtons, season
 * tabs, episodes and similar items. Focus entering a row scrolls it to the top through scrollsTo,
 * and the Up key or the top bar's Down key returns to the header.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Icon
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.showmax.tv.R
import me.showmax.tv.data.AppConfig
import me.showmax.tv.data.Catalog
import me.showmax.tv.data.Item
import me.showmax.tv.data.Quality

/**
 * Shared by the season tabs and by every button in PlayButtons, so all these buttons get the same
 * tight padding.
 */
private val CompactPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)

/**
 * refreshKey and the internal reloadKey both restart loading. onPlay receives an item id and a
 * start position in ticks. navIndex and onNavigate only reach the top bar.
 */
@Composable
fun DetailsScreen(
    itemId: String, refreshKey: Int, config: AppConfig?, navIndex: Int, onNavigate: (Int) -> Unit,
    onOpen: (Item) -> Unit, onPlay: (String, Long) -> Unit,
) {
    val emby = LocalDeps.current.emby
    var item by remember { mutableStateOf<Item?>(null) }
    var quality by remember { mutableStateOf<Quality?>(null) }
    var seasons by remember { mutableStateOf<List<Item>>(emptyList()) }
    var season by remember { mutableStateOf<Item?>(null) }
    var episodes by remember { mutableStateOf<List<Item>>(emptyList()) }
    var nextUp by remember { mutableStateOf<Item?>(null) }
    var similar by remember { mutableStateOf<List<Item>>(emptyList()) }
    var failed by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val navFocus = remember { FocusRequester() }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val favoriteState = remember { mutableStateOf(false) }
    var favorite by favoriteState
    val resumeHiddenState = remember { mutableStateOf(false) }
    var resumeHidden by resumeHiddenState
    // Used as a key of the loading effect, so incrementing it, as Watched does, reloads the whole
    // item.
    val reloadKeyState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadKeyState
    // Scrolls back to the first row, waits a frame, then focuses the play button.
    fun toTop() = scope.launch { list.animateScrollToItem(0); withFrameNanos { }; runCatching { focus.requestFocus() } }
    // Consumes only Up key-down events and returns true, so focus does not move the usual way and
    // toTop runs instead. It is applied to season tabs and similar posters but not to episode
    // posters.
    val keyModifier = Modifier.onPreviewKeyEvent {
        if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) { toTop(); true } else false
    }

    LaunchedEffect(itemId, refreshKey, reloadKey) {
        runCatching {
            val loaded = emby.item(itemId)
            // A null userData or a null flag both count as not favorite.
            favorite = loaded.userData?.isFavorite == true
            item = loaded
            if (loaded.isSeries) {
                seasons = emby.seasons(loaded.id)
                // Falls back to the series' first episode when the server has no next-up. If there
                // is none either, nextUp stays null and the first season is picked.
                val nextUpItem = emby.nextUp(loaded.id).firstOrNull() ?: emby.episodes(loaded.id, limit = 1).firstOrNull()
                nextUp = nextUpItem
                // Picks the season that holds the next-up episode. For example, next-up S2:E4
                // opens on season 2; with no match the first season is picked, or null when there
                // are no seasons.
                season = seasons.firstOrNull { it.id == nextUpItem?.seasonId } ?: seasons.firstOrNull()
                // Fetches the episode again and reads the streams of its first media source. A
                // missing source gives an empty stream list.
                quality = nextUp?.let { Catalog.qualityOf(emby.item(it.id).mediaSources.firstOrNull()?.mediaStreams ?: emptyList()) }
            } else {
                val sources = loaded.mediaSources.firstOrNull()
                // Uses the first media source's streams, falling back to the item's own streams
                // when there is no source or it has no streams.
                quality = Catalog.qualityOf(sources?.mediaStreams ?: loaded.mediaStreams)
            }
            // Wrapped separately so a failing similar lookup only empties that row and does not
            // set failed.
            similar = runCatching { emby.similar(loaded.id) }.getOrElse { emptyList() }
        }.onFailure { failed = true }
    }
    // Keyed on the season id, so tapping a season tab reloads its episodes. A null season exits
    // without touching episodes.
    LaunchedEffect(season?.id, refreshKey) {
        val selected = season ?: return@LaunchedEffect
        // Uses the season's seriesId when present, else the screen's itemId. A failure yields an
        // empty episode row.
        episodes = runCatching { emby.episodes(selected.seriesId ?: itemId, selected.id) }.getOrElse { emptyList() }
    }
    // Keyed on a Boolean, so focus is requested when the item first appears, not on every later
    // reload.
    LaunchedEffect(item != null) { if (item != null) runCatching { focus.requestFocus() } }

    // Until an item exists, a failed load shows a bare background and a pending one shows Splash.
    val current = item ?: return if (failed) Box(Modifier.fillMaxSize().background(Brand.background)) else Splash()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val spec = LocalBringIntoViewSpec.current
    // Rows of the column: header 0, season tabs 1, episodes 2. Similar is 3 when the season rows
    // exist and 1 otherwise, for example for a movie.
    val seasonsIndex = 1
    val similarIndex = if (current.isSeries && seasons.isNotEmpty()) 3 else 1
    // Opaque on the text side, fading to clear. It is reversed in RTL so the dark side stays
    // behind the start-aligned header.
    val edge = listOf(Brand.background, Brand.background.copy(alpha = .85f), Color.Transparent)
    Box(Modifier.fillMaxSize().background(Brand.background)) {
        AsyncImage(emby.backdropUrl(current), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(if (rtl) edge.reversed() else edge)))
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Brand.background.copy(alpha = .6f), Brand.background))))
        // The column scrolls itself per row; rows keep the surrounding bring-into-view behaviour.
        CompositionLocalProvider(LocalBringIntoViewSpec provides NoAutoScroll) {
            LazyColumn(Modifier.fillMaxSize(), list, contentPadding = PaddingValues(top = 80.dp, bottom = 48.dp)) {
                item {
                    CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
                        Column(Modifier.padding(horizontal = 48.dp).width(440.dp)) {
                            // Shown in uppercase above the title only when shares is set.
                            if (current.shares != null)Text(current.shares.uppercase(),fontSize = 9.sp,color = Color(0xFFFF9577))
                            val logo = emby.logoUrl(current, width = 400)
                            // The logo is capped at 60 dp high. Without a logo URL the name is
                            // drawn as large bold text.
                            if (logo != null) AsyncImage(logo, current.name, Modifier.heightIn(max = 60.dp),contentScale = ContentScale.Fit)
                            else Text(current.name, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                current.productionYear?.let { Text(it.toString(), fontSize = 11.sp) }
                                current.officialRating?.let { Box(Modifier.border(1.dp, Brand.outlineStrong, RoundedCornerShape(2.dp)).padding(horizontal = 3.dp)) { Text(it, fontSize = 10.sp) } }
                                current.communityRating?.let {
                                    Icon(Icons.Filled.Star, null, Modifier.size(10.dp), tint = Color(0xFFFFB020))
                                    // Rounds to one decimal, so 8.16 shows as 8.2. String.format
                                    // uses the default locale, so some locales show a comma.
                                    Text(String.format("%.1f", it), fontSize = 11.sp)
                                }
                                // Only the first three genres here. The full list appears in the
                                // meta line below.
                                if (current.genres.isNotEmpty()) Text(current.genres.take(3).joinToString(", ").uppercase(), fontSize = 10.sp)
                                // Joins whichever of resolution and hdr are non-null with a space,
                                // and shows nothing when both are null.
                                quality?.let { if (it.resolution != null || it.hdr != null) Text(listOfNotNull(it.resolution, it.hdr).joinToString(" "), fontSize = 10.sp, color = Brand.accent) }
                            }
                            if (!current.overview.isNullOrEmpty()) Text(current.overview, fontSize = 10.sp, lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp).width(380.dp))
                            // Each part is added only when its list is non-empty, then the parts
                            // are joined by " · " and cut at two lines.
                            val meta = buildList {
                                if (current.genres.isNotEmpty()) add("Genres: ${current.genres.joinToString(", ")}")
                                if (current.directors.isNotEmpty()) add("Director: ${current.directors.joinToString(", ")}")
                                if (current.actors.isNotEmpty()) add("Cast: ${current.actors.joinToString(", ")}")
                            }
                            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Brand.textDim, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp).width(380.dp), lineHeight = 13.sp, maxLines = 2)
                            // Remove from Continue targets the next-up episode for a series and
                            // the item itself otherwise. Watched marks the item, then bumps
                            // reloadKey to refetch it. Playing from beyond 15L * 10_000_000L
                            // ticks, 15 seconds at ten million ticks per second, clears
                            // resumeHidden; playing from 0 leaves it set.
                            PlayButtons(current, nextUp, focus, favorite, Modifier, { scope.launch { setFavoriteAction(emby, current, !favorite, favoriteState) } }, resumeHidden, { scope.launch { hideFromResumeAction(emby, (if (current.isSeries) nextUp else current)?.id ?: current.id, resumeHiddenState) } }, { scope.launch { emby.markWatched(it); reloadKey++ } }, { scope.launch { markUnplayedAction(emby, current, reloadKeyState) } }) { id, ticks -> if (ticks > 15L * 10_000_000L) resumeHidden = false; onPlay(id, ticks) }
                        }
                    }
                }
                if (current.isSeries && seasons.isNotEmpty()) {
                    item {
                        CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
                            Row(Modifier.padding(top = 10.dp, start = 48.dp, end = 48.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Here current is the season. Tapping it sets the selection, which
                                // triggers the episode effect, and the selected tab is drawn bold.
                                seasons.forEach { current ->
                                    Button({ season = current }, modifier = keyModifier.scrollsTo(list, scope, seasonsIndex), contentPadding = CompactPadding, colors = ButtonDefaults.colors(Color.Transparent, Brand.textDim, Color.Transparent, Color.White)) {
                                        Text(current.name, fontSize = 10.sp, fontWeight = if (season?.id == current.id) FontWeight.Bold else FontWeight.Normal)
                                    }
                                }
                            }
                        }
                    }
                    item {
                        CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
                            LazyRow(Modifier.padding(top = 6.dp), contentPadding = PaddingValues(start = 48.dp, end = 48.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Episode posters scroll row 2 to the top but lack keyModifier, so
                                // Up moves focus normally here. Each poster plays from its saved
                                // position, or 0 when there is none.
                                items(episodes) { ep -> Column(Modifier.width(180.dp).scrollsTo(list, scope, seasonsIndex + 1)) { Poster(ep, FocusOverlay.Episode, 180.dp, onClick = { onPlay(ep.id, ep.userData?.playbackPositionTicks ?: 0L) }); Text(ep.name, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(180.dp)) } }
                            }
                        }
                    }
                }
                if (similar.isNotEmpty()) item {
                    CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
                        Column {
                            Text("More like ${current.name}", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 48.dp, top = 16.dp, bottom = 6.dp))
                            LazyRow(contentPadding = PaddingValues(start = 48.dp, end = 48.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Selecting a poster passes that item to onOpen.
                                items(similar) { item -> Poster(item, FocusOverlay.Arrow, width = 100.dp, modifier = keyModifier.scrollsTo(list, scope, similarIndex)) { onOpen(item) } }
                            }
                        }
                    }
                }
            }
        }
        // The top bar appears only when config is present. On Down, the lambda scrolls to the top
        // and hands back the header's requester.
        config?.let { TopBar(it, navIndex, navFocus, false, modifier = Modifier.focusOnKey(Key.DirectionDown) { toTop(); focus }, onNavigate = onNavigate) }
    }
}

// Brings row [index] of the column to the top once focus enters it.
private fun Modifier.scrollsTo(list: LazyListState, scope: CoroutineScope, index: Int): Modifier = onFocusChanged {
    // hasFocus is also true when a child has focus. The check skips the animation when the row is
    // already first with zero offset.
    if (it.hasFocus && (list.firstVisibleItemIndex != index || list.firstVisibleItemScrollOffset != 0)) scope.launch { list.animateScrollToItem(index) }
}

/**
 * Builds the header's action row for the item, or for a series its next-up episode, reading that
 * target's saved position. The focus requester goes to the primary play button, or to My List when
 * there is no target, so the first-focus request and toTop always have a node to focus.
 */
@Composable
private fun PlayButtons(item: Item, episode: Item?, focus: FocusRequester, favorite: Boolean, modifier: Modifier = Modifier, onMyList: () -> Unit, hideSecondary: Boolean, onRemoveContinue: () -> Unit, onWatch: (String) -> Unit, onUnplayed: () -> Unit, onPlay: (String, Long) -> Unit) {
    val target = if (item.isSeries) episode else item
    val position = target?.userData?.playbackPositionTicks ?: 0L
    Row(modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (target != null) {
            Button({ onPlay(target.id, position) }, Modifier.focusRequester(focus), contentPadding = CompactPadding, colors = ButtonDefaults.colors(Color.White, Color.Black, Brand.accent, Color.White)) {
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp))
                // Reads, for example, "Resume S2:E5" for a series with a saved position. A missing
                // season or episode number shows as 0.
                Text(" ${stringResource(if (position > 0) R.string.resume else R.string.play)}${if (item.isSeries) " S${target.parentIndexNumber ?: 0}:E${target.indexNumber ?: 0}" else ""}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            // From Start, and Watched unless hidden, appear only when a saved position exists.
            if (position > 0) {
                OutlinedButton({ onPlay(target.id, 0) }, contentPadding = CompactPadding) { Text(stringResource(R.string.from_start), fontSize = 12.sp) }
                // Pressing Remove from Continue Watching sets hideSecondary, which removes this button until a later
                // playback resets it.
                if (!hideSecondary) OutlinedButton({ onWatch(target.id) }, contentPadding = CompactPadding) { Text(stringResource(R.string.watched), fontSize = 12.sp) }
            }
            // Null index numbers count as 1. So S1:E1 sums to 2 and shows no Remove button, while
            // S1:E2 or S2:E1 sums to 3 and shows it.
            if (position > 0 || item.userData?.played == true || (item.userData?.playedPercentage ?: 0.0) > 0 || item.isSeries && (target.indexNumber ?: 1) + (target.parentIndexNumber ?: 1) > 2) {
                OutlinedButton(onRemoveContinue, contentPadding = CompactPadding) { Text(stringResource(R.string.remove_continue), fontSize = 12.sp, maxLines = 1) }
            }
            // Offered only when the item itself, not the episode, is marked played.
            if (item.userData?.played == true) OutlinedButton(onUnplayed, contentPadding = CompactPadding) { Text(stringResource(R.string.mark_unplayed), fontSize = 12.sp, maxLines = 1) }
        }
        // A check icon shows that the item is already a favorite; otherwise a plus icon is shown.
        OutlinedButton(onMyList, if (target == null) Modifier.focusRequester(focus) else Modifier, contentPadding = CompactPadding) { Icon(if (favorite) Icons.Filled.Check else Icons.Filled.Add, null, Modifier.size(15.dp)); Text(" ${stringResource(R.string.my_list)}", fontSize = 12.sp, maxLines = 1) }
    }
}
