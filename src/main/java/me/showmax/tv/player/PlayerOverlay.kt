package me.showmax.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import me.showmax.tv.R
import me.showmax.tv.data.RemoteEvent
import me.showmax.tv.ui.Brand
import me.showmax.tv.ui.FilterButton
import me.showmax.tv.ui.OptionPanelItemContent
import me.showmax.tv.ui.OptionPanelItemsContentType
import me.showmax.tv.ui.OptionPanelItemsDefaultContentType
import me.showmax.tv.ui.OptionPanelItemsKey

/**
 * The player's Compose layer over the video: loading / error state, a remote message, the
 * controls (title, progress, play/pause, audio, subtitles, next episode) and the track panels.
 * All state and actions are the activity's.
 */
@Composable
fun PlayerOverlay(activity: PlayerActivity) {
    Box(Modifier.fillMaxSize()) {
        val error = activity.error
        if (error != null) Text(error, Modifier.align(Alignment.Center), color = Brand.text, fontSize = 20.sp)
        else if (activity.buffering) Text(stringResource(R.string.loading), Modifier.align(Alignment.Center), color = Brand.text, fontSize = 18.sp)
        activity.remoteMessage?.let { RemoteMessageCard(it, Modifier.align(Alignment.TopCenter)) }
        if (activity.controlsVisible && activity.panel == null) Controls(activity, Modifier.align(Alignment.BottomCenter))
        when (activity.panel) {
            PANEL_AUDIO -> TrackPanel(stringResource(R.string.audio), activity.audioTracks, activity.audioTrack, activity::selectAudio)
            PANEL_SUBTITLES -> TrackPanel(stringResource(R.string.subtitles), activity.spuTracks, activity.spuTrack, activity::selectSpu)
        }
    }
}

private const val PANEL_AUDIO = "audio"
private const val PANEL_SUBTITLES = "subtitles"

@Composable
private fun Controls(activity: PlayerActivity, modifier: Modifier) {
    val play = remember { FocusRequester() }
    // Focus goes to play/pause each time the controls come up (and when a panel closes).
    LaunchedEffect(activity.controlsShownAt) { withFrameNanos { }; runCatching { play.requestFocus() } }
    Column(
        modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
            .padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(activity.title, color = Brand.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        activity.subtitle?.let { Text(it, color = Brand.muted, fontSize = 16.sp, maxLines = 1) }
        if (activity.isLive) {
            Text(stringResource(R.string.live), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(Color(0xFFE50914), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(formatMs(activity.timeMs), color = Brand.text, fontSize = 14.sp)
                val progress = if (activity.lengthMs > 0) (activity.timeMs.toFloat() / activity.lengthMs).coerceIn(0f, 1f) else 0f
                Box(Modifier.weight(1f).height(4.dp).background(Color(0x55FFFFFF))) {
                    Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Brand.accent))
                }
                Text(formatMs(activity.lengthMs), color = Brand.text, fontSize = 14.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FilterButton(if (activity.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause, null,
                Modifier.focusRequester(play), activity::togglePause)
            FilterButton(Icons.Filled.Audiotrack, stringResource(R.string.audio)) { activity.openPanel(PANEL_AUDIO) }
            FilterButton(Icons.Filled.Subtitles, stringResource(R.string.subtitles)) { activity.openPanel(PANEL_SUBTITLES) }
            if (activity.canPlayNext) FilterButton(Icons.Filled.SkipNext, stringResource(R.string.next_episode), onClick = activity::playNext)
        }
    }
}

/** Side panel listing tracks; the selected one has the focus and the check mark. */
@Composable
private fun TrackPanel(title: String, tracks: List<Track>, selectedId: Int, onPick: (Int) -> Unit) {
    val focus = remember { FocusRequester() }
    val off = stringResource(R.string.off)
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { focus.requestFocus() } }
    val content = OptionPanelItemContent(
        tracks, tracks.firstOrNull { it.id == selectedId }, focus,
        { onPick((it as Track).id) },
        { (it as Track).let { t -> if (t.id == -1) off else t.name } },
    )
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.CenterEnd) {
        Column(Modifier.width(380.dp).fillMaxHeight().background(Brand.surface).padding(28.dp)) {
            Text(title, color = Brand.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(
                    tracks.size,
                    key = OptionPanelItemsKey({ (it as Track).id }, tracks),
                    contentType = OptionPanelItemsContentType(OptionPanelItemsDefaultContentType, tracks),
                ) { i -> content(this, i) }
            }
        }
    }
}

@Composable
private fun RemoteMessageCard(message: RemoteEvent.Message, modifier: Modifier) {
    Column(modifier.padding(top = 32.dp).width(560.dp).background(Brand.surface, RoundedCornerShape(12.dp)).padding(20.dp)) {
        message.header?.let { Text(it, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        Text(message.text, color = Brand.text, fontSize = 16.sp)
    }
}

/** 3_725_000 ms is "1:02:05"; under an hour, 65_000 ms is "1:05". */
private fun formatMs(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
