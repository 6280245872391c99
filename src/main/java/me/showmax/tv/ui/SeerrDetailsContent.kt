/*
 * Renders the Seerr details block for one title: a poster beside a column holding the title,
 * tagline, metadata, overview, an optional season picker, an action button and a request message.
 * The class keeps all its inputs as constructor fields and draws them when it is invoked as a
 * composable. Shared MutableState holders connect it to its caller. pickedState collects the
 * chosen season numbers, and sendingState and messageState track a request and its result text.
 * mediaState and meState are passed on to SeerrRequestTask. Every action-button branch attaches
 * mainFocus, and navFocus is supplied for the Up key on the button row.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.showmax.tv.data.Emby
import me.showmax.tv.data.QuotaPart
import me.showmax.tv.data.SeerrMe
import me.showmax.tv.data.SeerrMedia
import me.showmax.tv.data.SeerrSeason

/**
 * The state holders are passed in rather than created here, so the caller owns them and sees every
 * change made by the season picker and the request button.
 */
internal class SeerrDetailsContent(
    private val list: LazyListState,
    private val scope: CoroutineScope,
    private val media: SeerrMedia,
    private val deps: AppDeps,
    private val pickedState: MutableState<Set<Int>>,
    private val navFocus: FocusRequester,
    private val onWatch: (String) -> Unit,
    private val mainFocus: FocusRequester,
    private val emby: Emby,
    private val type: String,
    private val tmdbId: Int,
    private val quota: QuotaPart?,
    private val sendingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val mediaState: MutableState<SeerrMedia?>,
    private val meState: MutableState<SeerrMe?>,
) {
    /**
     * Calling an instance as a function draws the whole block. Each recomposition reads media and
     * the state values afresh, so a change to pickedState, sendingState or messageState redraws
     * the affected parts.
     */
    @Composable
    operator fun invoke() {

                // Detail block (poster + info)
                Row(
                    modifier = Modifier.padding(horizontal = 48.dp)
                        .scrollsTo(list, 0, scope),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The poster has a fixed 200dp width and a 2:3 aspect ratio, which gives it a
                    // height of 300dp. The "w500" argument is passed to media.poster to build the
                    // image model, and the brand surface colour shows behind the rounded corners.
                    AsyncImage(
                        model = media.poster("w500"),
                        contentDescription = media.displayTitle,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.width(200.dp).aspectRatio(2f / 3f)
                            .background(Brand.surface, RoundedCornerShape(10.dp)),
                    )
                    // The text column is capped at 660dp wide, so long titles and overviews wrap
                    // instead of stretching across the row.
                    Column(
                        modifier = Modifier.widthIn(max = 660.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Availability pill
                        AvailabilityPill(media)
                        // The title is limited to two lines, with no overflow rule set.
                        Text(
                            media.displayTitle, color = Brand.text,
                            fontSize = 34.sp, fontWeight = FontWeight.Bold,
                            maxLines = 2, modifier = Modifier,
                        )
                        // The tagline is skipped when it is null or only whitespace, so an empty
                        // Text never takes up space in the column.
                        media.tagline?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it, color = Brand.muted, fontSize = 15.sp,
                                modifier = Modifier,
                            )
                        }
                        // Year · runtime · ⭐ rating avg · genres
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // The year text is shown only when media.year is non-null.
                            media.year?.let {
                                Text(it, color = Brand.text, fontSize = 15.sp, modifier = Modifier)
                            }
                            // Runtime in minutes, converted to 100 ns ticks
                            (media.runtime ?: media.episodeRunTime.firstOrNull())
                                ?.takeIf { it > 0 }
                                ?.let {
                                    // The runtime value falls back to the first episodeRunTime
                                    // entry, and values of zero or below are dropped. For example,
                                    // 95 minutes × 600,000,000 gives 57,000,000,000 ticks, and a
                                    // null result from formatRuntime becomes an empty string.
                                    val s = formatRuntime(
                                        it * 600_000_000L, deps.ar,
                                    ).orEmpty()
                                    Text(s, color = Brand.text, fontSize = 15.sp, modifier = Modifier)
                                }
                            // The star and score appear only for a positive average. "%.1f" rounds
                            // to one decimal place, so 7.46 is shown as 7.5.
                            media.voteAverage?.takeIf { it > 0 }?.let {
                                Icon(
                                    Icons.Filled.Star,
                                    contentDescription = null,
                                    tint = Color(0xFFFFC53D),
                                    modifier = Modifier.size(16.dp),
                                )
                                Text("%.1f".format(it),
                                    color = Brand.text, fontSize = 15.sp, modifier = Modifier)
                            }
                            // At most three genre names are joined with " • ", so four genres show
                            // only the first three. An empty genre list still produces a Text with
                            // an empty string.
                            val genres = media.genres.take(3).joinToString(" • ") { it.name }
                            Text(genres, color = Brand.muted, fontSize = 13.sp, maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier)
                        }
                        media.overview?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it, color = Brand.text, fontSize = 15.sp,
                                maxLines = 4,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                lineHeight = 23.sp,
                                modifier = Modifier,
                            )
                        }

                        // Season picker: only for shows that are neither available
                        // nor already requested.
                        if (media.isTv && media.availability !in setOf(5, 2, 3)) {
                            // The same {5, 2, 3} set is tested again in the action row at 209. The
                            // picker appears exactly when that row falls through to the request
                            // branch for a show.
                            androidx.compose.foundation.lazy.LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Seasons numbered zero or below are left out. Item keys and
                                // content types are built from this filtered list, so positions
                                // and keys stay aligned.
                                val seasons = media.seasons.filter { it.seasonNumber > 0 }
                                items(
                                    seasons.size,
                                    key = SeerrDetailsKeyFn({ (it as SeerrSeason).seasonNumber }, seasons),
                                    contentType = SeerrDetailsContentTypeFn(SeerrDetailsNullContentType, seasons),
                                ) { i ->
                                    val s = seasons[i]
                                    // active is read at composition time. The click handler below
                                    // uses this captured value to decide whether to add or remove
                                    // the season.
                                    val active = s.seasonNumber in pickedState.value
                                    val pickedAccent = if (active)
                                        Color(0xFFFFB74D)
                                    else Brand.textStrong
                                    // The click replaces the set with a new one instead of
                                    // mutating it, so the MutableState registers the change and
                                    // recomposes. For example, with {1, 3} picked, clicking S2
                                    // gives {1, 2, 3}, and clicking S3 then gives {1, 2}.
                                    androidx.tv.material3.Surface(
                                        onClick = {
                                            pickedState.value = pickedState.value.let { set ->
                                                if (active) set - s.seasonNumber
                                                else set + s.seasonNumber
                                            }
                                        },
                                        colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
                                            containerColor = if (active)
                                                Color(0xFF332F22)
                                            else Brand.surface,
                                            focusedContainerColor = if (active)
                                                Color(0xFF3E3A2A)
                                            else Brand.surfaceLift,
                                        ),
                                        shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
                                            shape = RoundedCornerShape(9.dp),
                                        ),
                                        modifier = Modifier,
                                    ) {
                                        // Active seasons get an extra leading Text and a 4dp
                                        // spacer before the label.
                                        Row(
                                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                        ) {
                                            if (active) {
                                                Text("")
                                                Spacer(Modifier.width(4.dp))
                                            }
                                            // The label is picked by language through localized,
                                            // in Arabic or English, with the same season number
                                            // and episode count.
                                            Text(
                                                localized(deps,
                                                    "S${s.seasonNumber}" + " · ${s.episodeCount} حلقة",
                                                    "S${s.seasonNumber}" + " · ${s.episodeCount} episodes",
                                                ),
                                                color = pickedAccent,
                                                fontSize = 13.sp,
                                                modifier = Modifier,
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Action button row
                        Row(
                            modifier = Modifier.focusOnKey(Key.DirectionUp) { navFocus },
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            // jellyfinMediaId may be missing, either because mediaInfo is null or
                            // because the id itself is null. That decides between the first and
                            // third branches below.
                            val mediaId = media.mediaInfo?.jellyfinMediaId
                            // The when branches are checked in order. Availability 5 with an id
                            // comes first. Availability 2 or 3 matches the second branch.
                            // Availability 5 without an id reaches the third. Any other value,
                            // including null, reaches the request branch.
                            val requestedOrAvailable = media.availability in setOf(5, 2, 3)
                            when {
                                media.availability == 5 && mediaId != null -> {
                                    // remember keeps the same click lambda across recompositions
                                    // until onWatch or mediaId changes. The Button therefore sees
                                    // a stable onClick.
                                    val onWatchClick = remember(onWatch, mediaId) {
                                        { onWatch(mediaId) }
                                    }
                                    // Only one branch is composed at a time, so mainFocus is never
                                    // attached to two buttons at once.
                                    Button(
                                        onClick = onWatchClick,
                                        modifier = Modifier.focusRequester(mainFocus),
                                    ) {
                                        PlayButtonLabel(deps)
                                    }
                                }
                                // The button for this case has an empty click handler and is
                                // styled with its own container and content colours.
                                requestedOrAvailable && media.availability != 5 -> {
                                    // Already requested: amber container with black text
                                    Button(
                                        onClick = {},
                                        modifier = Modifier.focusRequester(mainFocus),
                                        colors = ButtonDefaults.colors(
                                            containerColor = Color(0xFFEAB308),
                                            contentColor = Color.Black,
                                        ),
                                    ) {
                                        RequestedButtonLabel(deps)
                                    }
                                }
                                // As in the branch above, clicking does nothing. It only shows the
                                // watch label and keeps mainFocus attached.
                                media.availability == 5 -> {
                                    // Available but no mediaId
                                    Button(
                                        onClick = {},
                                        modifier = Modifier.focusRequester(mainFocus),
                                    ) {
                                        WatchButtonLabel(deps)
                                    }
                                }
                                else -> {
                                    // Requests are blocked while sendingState is true. A show also
                                    // needs at least one picked season, while a movie needs none.
                                    // For example, a show with an empty picked set leaves the
                                    // button disabled.
                                    val canSend = !sendingState.value && (
                                        !media.isTv || pickedState.value.isNotEmpty())
                                    // The state holders are not remember keys because
                                    // SeerrRequestTask receives the holders themselves and reads
                                    // their current values when it runs.
                                    val onRequest: () -> Unit = remember(scope, emby, type, media, deps, tmdbId) {
                                        {
                                            // sendingState is set to true before launching, which
                                            // makes canSend false on the next recomposition. The
                                            // button stays disabled until something sets
                                            // sendingState back to false.
                                            sendingState.value = true
                                            // The previous message is cleared so that an old
                                            // result is not shown while the new request is
                                            // pending.
                                            messageState.value = null
                                            // The task runs in the supplied scope, so its lifetime
                                            // follows that scope rather than this composition.
                                            scope.launch {
                                                SeerrRequestTask(
                                                    emby, type, media, pickedState, deps,
                                                    messageState, tmdbId, mediaState, meState, sendingState,
                                                ).send()
                                            }
                                        }
                                    }
                                    // enabled follows canSend, so the request button turns
                                    // disabled as soon as sendingState flips to true.
                                    Button(
                                        onClick = onRequest,
                                        modifier = Modifier.focusRequester(mainFocus),
                                        enabled = canSend,
                                    ) {
                                        // The label is taken from the media together with deps.
                                        SeerrRequestLabel(media, deps)
                                    }
                                }
                            }
                            // The quota chip appears only when quota is non-null. Its heading is
                            // chosen by media.isTv and localized to Arabic or English.
                            quota?.let { q ->
                                QuotaChip(
                                    localized(deps,
                                        if (media.isTv) "المسلسلات" else "الأفلام",
                                        if (media.isTv) "Series" else "Movies",
                                    ),
                                    q,
                                )
                            }
                        }
                        // The message line shows whatever text messageState holds, such as the
                        // result passed back through SeerrRequestTask. Nothing is drawn while it
                        // is null.
                        messageState.value?.let { msg ->
                            Text(
                                msg,
                                color = Brand.accentSoft,
                                fontSize = 15.sp,
                                modifier = Modifier,
                            )
                        }
                    }
                }
    }
}
