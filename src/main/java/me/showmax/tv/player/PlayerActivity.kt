/*
 * Plays one Emby item full-screen in a LibVLC player, with a Compose overlay drawn on top that
 * reads this activity's observable state fields. `start` resolves the requested id: a series
 * becomes an episode, and a channel becomes a live source. It then builds the VLC media, starts
 * playback, reports the start and launches a 10-second progress loop. VLC events, remote-control
 * events and key presses all feed back into the same state and the same reporting calls. Before
 * another item starts, the current one is closed with `stopReporting`, `item` is cleared and the
 * per-item flags are reset.
 */
package me.showmax.tv.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.showmax.tv.MainActivity
import me.showmax.tv.data.Emby
import me.showmax.tv.data.Item
import me.showmax.tv.data.MediaSource
import me.showmax.tv.data.RemoteControl
import me.showmax.tv.data.RemoteEvent
import me.showmax.tv.data.Session
import me.showmax.tv.ui.ShowmaxTheme
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/** Full-screen playback. VLC renders under a Compose overlay. */
class PlayerActivity : ComponentActivity() {

    private lateinit var emby: Emby
    private lateinit var libVlc: LibVLC
    private lateinit var player: MediaPlayer

    /**
     * Null while nothing is playing or while switching items, so `reportNow` and the stop paths
     * skip reporting in those gaps.
     */
    private var item: Item? = null
    private var sourceId = ""
    private var playSessionId = ""
    private var currentSource: MediaSource? = null
    private var liveStreamId: String? = null
    /**
     * Makes the Arabic subtitle auto-pick in `refreshTracks` happen once per item; reset before
     * each new `start`.
     */
    private var defaultSubtitleChosen = false

    /**
     * Compose-observable UI state; writing any of these recomposes the overlay.
     */
    var title by mutableStateOf("")
    var subtitle by mutableStateOf<String?>(null)
    var timeMs by mutableLongStateOf(0L)
    var lengthMs by mutableLongStateOf(0L)
    var paused by mutableStateOf(false)
    var buffering by mutableStateOf(true)
    var controlsVisible by mutableStateOf(true)
    var panel by mutableStateOf<String?>(null)
    /**
     * `System.nanoTime()` of the moment the controls last went from hidden to shown.
     */
    var controlsShownAt by mutableLongStateOf(0L)
    var error by mutableStateOf<String?>(null)
    var isLive by mutableStateOf(false)

    var audioTracks by mutableStateOf<List<Track>>(emptyList())
    var spuTracks by mutableStateOf<List<Track>>(emptyList())
    var audioTrack by mutableStateOf(-1)
    var spuTrack by mutableStateOf(-1)

    var remoteMessage by mutableStateOf<RemoteEvent.Message?>(null)

    private var hideJob: Job? = null
    private var reporter: Job? = null

    /**
     * Wraps the base context with the session's language so resources resolve in that language
     * from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(MainActivity.withLanguage(newBase, Session(newBase).language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val session = Session(this)
        emby = Emby(session)

        // 3000 ms network buffer, Windows-1256 as the text encoding for subtitle decoding, audio
        // time-stretch, and a relative subtitle font size.
        val options = arrayListOf(
            "--network-caching=3000",
            "--subsdec-encoding=Windows-1256",
            "--audio-time-stretch",
            "--freetype-rel-fontsize=16",
        )
        libVlc = LibVLC(this, options)
        player = MediaPlayer(libVlc).apply { setEventListener(::onVlcEvent) }

        val videoLayout = VLCVideoLayout(this)
        val overlay = ComposeView(this).apply {
            setContent { ShowmaxTheme { PlayerOverlay(this@PlayerActivity) } }
        }
        setContentView(FrameLayout(this).apply {
            addView(videoLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        })
        // Attaches the video layout with no display manager, subtitles enabled and no TextureView.
        player.attachViews(videoLayout, null, true, false)

        // Throws if the extra is absent; `intent()` below always sets it.
        val itemId = intent.getStringExtra(EXTRA_ITEM)!!
        val startTicks = intent.getLongExtra(EXTRA_START, 0L)
        start(itemId, startTicks)

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { RemoteControl.events.collect(::onRemote) }
        }
    }

    /**
     * Each fetch failure stores its message in `error` and aborts the launch, so nothing plays and
     * nothing is reported.
     */
    private fun start(itemId: String, startTicks: Long) = lifecycleScope.launch {
        val loaded = runCatching { emby.item(itemId) }
            .onFailure { error = it.message }.getOrNull() ?: return@launch

        // A series resolves to its next-up episode, or its first episode.
        val resolved = if (loaded.isSeries) {
            // Prefers the server's next-up episode; if that list is empty, falls back to the first
            // episode of the series.
            val target = runCatching {
                emby.nextUp(loaded.id).firstOrNull()
                    ?: emby.episodes(loaded.id, limit = 1).firstOrNull()
            }.getOrNull() ?: run { error = "No episodes"; return@launch }
            runCatching { emby.item(target.id) }
                .onFailure { error = it.message }.getOrNull() ?: return@launch
        } else loaded
        // A random UUID with dashes removed gives 32 hex characters; for channels it is replaced
        // by the server's session id when one is returned.
        playSessionId = UUID.randomUUID().toString().replace("-", "")

        val url = if (resolved.isChannel) {
            val info = runCatching { emby.livePlaybackInfo(resolved.id) }
                .onFailure { error = it.message }.getOrNull() ?: return@launch
            val live = info.mediaSources.firstOrNull()
                ?: run { error = "No live source"; return@launch }
            info.playSessionId?.let { playSessionId = it }
            sourceId = live.id
            liveStreamId = live.liveStreamId
            emby.liveStreamUrl(resolved.id, live, playSessionId).also {
                title = resolved.name
                subtitle = resolved.currentProgram?.name
                isLive = true
            }
        } else {
            val source = resolved.mediaSources.firstOrNull()
                ?: run { error = "No media source"; return@launch }
            sourceId = source.id
            currentSource = source
            emby.streamUrl(resolved.id, source.id, playSessionId).also {
                title = resolved.seriesName ?: resolved.name
                subtitle = if (resolved.isEpisode)
                    "S${resolved.parentIndexNumber ?: 0}:E${resolved.indexNumber ?: 0} · ${resolved.name}"
                else null
            }
        }
        item = resolved

        val media = Media(libVlc, Uri.parse(url))
        // Emby ticks are 100 ns, so 36_000_000_000 ticks divided by 10_000_000.0 gives
        // ":start-time=3600.0" seconds. Live streams ignore the offset.
        if (startTicks > 0 && !isLive) media.addOption(":start-time=${startTicks / 10_000_000.0}")
        // Each external subtitle stream of the first media source is attached as a VLC subtitle
        // slave fetched from the server.
        if (!isLive) resolved.mediaSources.firstOrNull()?.mediaStreams
            ?.filter { it.type == "Subtitle" && it.isExternal }?.forEach {
                media.addSlave(IMedia.Slave(IMedia.Slave.Type.Subtitle, 4,
                    emby.subtitleUrl(resolved.id, sourceId, it.index, it.codec)))
            }
        player.media = media
        // The local media reference is released once it has been handed to the player.
        media.release()
        player.play()

        emby.reportStart(resolved.id, sourceId, playSessionId, startTicks, liveStreamId)
        // Cancels the previous loop so that only one 10-second reporter runs after a restart.
        reporter?.cancel()
        reporter = lifecycleScope.launch { while (true) { delay(10_000); reportNow() } }
        showControls()
    }

    private fun onVlcEvent(e: MediaPlayer.Event) {
        when (e.type) {
            // VLC reports buffering as a percentage; only 100 clears the spinner.
            MediaPlayer.Event.Buffering -> buffering = e.buffering < 100f
            MediaPlayer.Event.Playing -> { buffering = false; paused = false; refreshTracks() }
            MediaPlayer.Event.Paused -> paused = true
            MediaPlayer.Event.TimeChanged -> {
                timeMs = e.timeChanged
                // Falls back to the player's length when no positive `LengthChanged` value has
                // arrived yet.
                if (lengthMs <= 0) lengthMs = player.length
            }
            MediaPlayer.Event.LengthChanged -> lengthMs = e.lengthChanged
            MediaPlayer.Event.ESAdded -> refreshTracks()
            MediaPlayer.Event.EncounteredError -> error = "Playback error"
            MediaPlayer.Event.EndReached -> onEnded()
        }
    }

    private fun refreshTracks() {
        audioTracks = player.audioTracks?.map { Track(it.id, it.name) } ?: emptyList()
        spuTracks = player.spuTracks?.map { Track(it.id, it.name) } ?: emptyList()
        audioTrack = player.audioTrack
        spuTrack = player.spuTrack
        // Requires more than one subtitle track, so a list holding only the disable entry is
        // skipped. The first track whose lowercased name contains any of the three markers is
        // selected, once.
        if (!defaultSubtitleChosen && spuTracks.size > 1) {
            defaultSubtitleChosen = true
            spuTracks.firstOrNull { t ->
                val n = t.name.lowercase()
                listOf("arab", "ara", "عرب").any(n::contains)
            }?.let { selectSpu(it.id) }
        }
    }

    /**
     * Pushes the choice to VLC, mirrors it into state, closes the panel and reports immediately so
     * the server sees the new stream.
     */
    fun selectAudio(id: Int) { player.audioTrack = id; audioTrack = id; closePanel(); report() }
    fun selectSpu(id: Int) { player.spuTrack = id; spuTrack = id; closePanel(); report() }

    private fun report() = lifecycleScope.launch { reportNow() }

    /**
     * Position is sent in ticks: 90_000 ms × 10_000 = 900_000_000. Live streams always send 0.
     */
    internal suspend fun reportNow() {
        val id = item?.id ?: return
        emby.reportProgress(id, sourceId, playSessionId,
            if (isLive) 0L else player.time.coerceAtLeast(0L) * 10_000,
            !player.isPlaying, embyAudioIndex(), embySubtitleIndex())
    }

    /**
     * Drops VLC's -1 entry and maps the chosen track's position to the server's audio stream at
     * the same position by index. For example, with tracks [-1, 1, 2] and track 2 chosen, position
     * 1 picks the second of the audio streams indexed 3 and 7, giving 7. An unmatched track gives
     * position -1 and so null.
     */
    private fun embyAudioIndex(): Int? = currentSource?.mediaStreams
        ?.filter { it.type == "Audio" }?.sortedBy { it.index }
        ?.getOrNull(audioTracks.filter { it.id != -1 }.indexOfFirst { it.id == audioTrack })?.index

    /**
     * Returns -1 when subtitles are off. Otherwise the VLC track position is matched against
     * server subtitle streams ordered embedded first, then external, each sorted by index.
     */
    private fun embySubtitleIndex(): Int? {
        if (spuTrack == -1) return -1
        val streams = currentSource?.mediaStreams.orEmpty()
            .filter { it.type == "Subtitle" }.let { all ->
                all.filterNot { it.isExternal }.sortedBy { it.index } +
                    all.filter { it.isExternal }.sortedBy { it.index }
            }
        return streams.getOrNull(
            spuTracks.filter { it.id != -1 }.indexOfFirst { it.id == spuTrack },
        )?.index
    }

    // ── Emby remote control ──────────────────────────────────────────────────
    internal fun onRemote(e: RemoteEvent) {
        // Seek ticks are divided by 10_000 to get milliseconds. A Play command closes the current
        // item and clears the per-item state before `start` runs with the first requested id.
        when (e) {
            is RemoteEvent.Playstate -> when (e.command) {
                "PlayPause" -> togglePause()
                "Pause" -> { player.pause(); showControls() }
                "Unpause" -> { player.play(); showControls() }
                "Stop" -> finish()
                "Seek" -> e.seekTicks?.let { player.time = it / 10_000; showControls() }
            }
            is RemoteEvent.Play -> {
                item?.let { stopReporting(it, player.time.coerceAtLeast(0L) * 10_000) }
                item = null
                isLive = false
                currentSource = null
                liveStreamId = null
                defaultSubtitleChosen = false
                lengthMs = 0L
                start(e.itemIds.first(), e.startTicks)
            }
            is RemoteEvent.Message -> {
                remoteMessage = e
                // Shown for its clamped time, unless a newer message has replaced it by then.
                lifecycleScope.launch { RemoteMessageTimeout(e, this@PlayerActivity).run() }
            }
        }
    }

    /**
     * Only episodes with a series id can advance, matching the check in `advanceFrom`.
     */
    val canPlayNext: Boolean get() = item?.let { it.isEpisode && it.seriesId != null } ?: false

    fun playNext() {
        val current = item ?: return
        // Closes the item at the current position; `item` is cleared before the next one loads.
        stopReporting(current, player.time.coerceAtLeast(0L) * 10_000)
        item = null
        advanceFrom(current)
    }

    private fun onEnded() {
        // With nothing playing the activity just closes. A live stream ending leaves the activity
        // open and shows an error.
        val current = item ?: return finish()
        if (isLive) {
            error = "Stream ended"
            return
        }
        // The stop position is the item's full runtime, or the player length converted from ms to
        // ticks.
        val ticks = current.runTimeTicks ?: (player.length * 10_000)
        stopReporting(current, ticks)
        item = null
        advanceFrom(current)
    }

    /**
     * Fetches the series' episode list; a failed fetch gives an empty list and finishes. Otherwise
     * the episode directly after the current one starts from zero, and being last or not found
     * finishes the activity.
     */
    private fun advanceFrom(current: Item) {
        val seriesId = current.seriesId
        if (!current.isEpisode || seriesId == null) return finish()
        lifecycleScope.launch {
            val episodes = runCatching { emby.episodes(seriesId) }.getOrElse { emptyList() }
            val index = episodes.indexOfFirst { it.id == current.id }
            val next = episodes.getOrNull(index + 1)
            if (next == null || episodes.none { it.id == current.id }) finish() else {
                defaultSubtitleChosen = false
                lengthMs = 0L
                start(next.id, 0L)
            }
        }
    }

    /**
     * Copies the ids first because a following `start` overwrites these fields. The calls run in
     * `GlobalScope`, so they outlive the lifecycle scope that `finish` tears down. A live session
     * reports position 0 and then closes its live stream.
     */
    private fun stopReporting(current: Item, ticks: Long) {
        reporter?.cancel()
        val id = current.id
        val sid = sourceId
        val pid = playSessionId
        val liveId = liveStreamId
        GlobalScope.launch {
            emby.reportStopped(id, sid, pid, if (liveId == null) ticks else 0L, liveId)
            liveId?.let { emby.closeLiveStream(it) }
        }
    }

    fun togglePause() {
        if (player.isPlaying) player.pause() else player.play()
        showControls()
        report()
    }

    fun seekBy(deltaMs: Long) {
        if (isLive) { showControls(); return }
        // Clamps to at least 1 s before the end. With length 600_000 and time 590_000, +30_000
        // gives 599_000; while the length is still 0 every seek lands on 0.
        val t = (player.time + deltaMs).coerceIn(0, (lengthMs - 1000).coerceAtLeast(0))
        player.time = t
        timeMs = t
        showControls()
    }

    /**
     * Refreshes the track lists and cancels the hide timer so the panel stays up until it is
     * closed.
     */
    fun openPanel(kind: String) { refreshTracks(); panel = kind; controlsVisible = true; hideJob?.cancel() }
    fun closePanel() { panel = null; showControls() }

    fun showControls() {
        if (!controlsVisible) controlsShownAt = System.nanoTime()
        controlsVisible = true
        hideJob?.cancel()
        // After 5 s the controls hide, unless playback is paused or a panel is open.
        hideJob = lifecycleScope.launch {
            delay(5000)
            if (!paused && panel == null) controlsVisible = false
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            // Media keys act on key-down, but both down and up are consumed.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (down) togglePause(); return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { if (down) seekBy(-10_000); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { if (down) seekBy(30_000); return true }
            // Back acts on key-up in three steps: close the panel, then hide the controls, then
            // leave.
            KeyEvent.KEYCODE_BACK -> {
                if (!down) when {
                    panel != null -> closePanel()
                    controlsVisible -> { hideJob?.cancel(); controlsVisible = false }
                    else -> finish()
                }
                return true
            }
        }
        // While the controls are hidden, every key is consumed: left and right seek, and any other
        // key only reveals the controls.
        if (!controlsVisible) {
            if (down) when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> seekBy(-10_000)
                KeyEvent.KEYCODE_DPAD_RIGHT -> seekBy(30_000)
                else -> showControls()
            }
            return true
        }
        // Visible controls get their hide timer restarted on key-down, and the key goes on to the
        // Compose focus system.
        if (down && panel == null) showControls()
        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        super.onStop()
        // Reports the stop before `player.stop()`, while `player.time` still holds the position;
        // the activity then finishes instead of resuming later.
        item?.let { stopReporting(it, player.time.coerceAtLeast(0L) * 10_000) }
        player.stop()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Views are detached before the player is released, and the player is released before the
        // LibVLC instance it was created from.
        player.detachViews()
        player.release()
        libVlc.release()
    }

    companion object {
        private const val EXTRA_ITEM = "item"
        private const val EXTRA_START = "start"
        /**
         * The start position is in Emby ticks (100 ns units).
         */
        fun intent(context: Context, itemId: String, startTicks: Long) =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_ITEM, itemId).putExtra(EXTRA_START, startTicks)
    }
}
