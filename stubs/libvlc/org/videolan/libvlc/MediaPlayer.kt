// Stand-in for libVLC (org.videolan.libvlc): the real renderer's native libraries cannot run here.
// It decodes and draws nothing: it keeps the media, the play state, the position and the tracks,
// and sends the player's events on the main thread as that state changes.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Plays a [Media] on a clock driven by the main looper: while playing, a tick every [TICK_MS]
 * moves [time] on by the elapsed uptime and sends TimeChanged; at [length] it stops with
 * EndReached. What the stream holds is unknown here, so [length] is 0 (unknown: no end) until it
 * is set, and the tracks are the media's slaves, each list led by "Disable" (id -1) as VLC's are.
 */
class MediaPlayer(val libVlc: LibVLC) {

    /** A player event; only the field that belongs to its [type] is set. */
    class Event(
        val type: Int,
        val buffering: Float = 0f,
        val timeChanged: Long = 0L,
        val lengthChanged: Long = 0L,
    ) {
        companion object {
            const val Buffering = 1
            const val Playing = 2
            const val Paused = 3
            const val TimeChanged = 4
            const val LengthChanged = 5
            const val ESAdded = 6
            const val EncounteredError = 7
            const val EndReached = 8
        }
    }

    class TrackDescription(val id: Int, val name: String)

    private val handler = Handler(Looper.getMainLooper())
    private var listener: ((Event) -> Unit)? = null
    /** play() has opened the current media: its tracks are known and [time] may be set. */
    private var opened = false
    private var ended = false
    /** The position at uptime [anchor]; while playing it runs on from there. */
    private var base = 0L
    private var anchor = 0L
    private val tick = object : Runnable {
        override fun run() {
            val t = time
            send(Event(Event.TimeChanged, timeChanged = t))
            if (length in 1..t) end() else handler.postDelayed(this, TICK_MS)
        }
    }

    var videoLayout: VLCVideoLayout? = null
        private set

    var isPlaying = false
        private set

    /** Setting a media stops the one before; the new one opens on [play]. */
    var media: Media? = null
        set(value) { stop(); field = value; length = 0L }

    /** Length in ms, 0 while unknown; whoever knows it (a test) sets it. */
    var length = 0L
        set(value) {
            field = value.coerceAtLeast(0L)
            if (opened) send(Event(Event.LengthChanged, lengthChanged = field))
        }

    /** Position in ms; setting it seeks (clamped to the length once that is known). */
    var time: Long
        get() = if (!isPlaying) base else (base + SystemClock.uptimeMillis() - anchor).let {
            if (length > 0) it.coerceAtMost(length) else it
        }
        set(value) {
            if (!opened || ended) return
            base = if (length > 0) value.coerceIn(0L, length) else value.coerceAtLeast(0L)
            anchor = SystemClock.uptimeMillis()
            send(Event(Event.TimeChanged, timeChanged = base))
        }

    val audioTracks: Array<TrackDescription>? get() = tracks(IMedia.Slave.Type.Audio)
    val spuTracks: Array<TrackDescription>? get() = tracks(IMedia.Slave.Type.Subtitle)

    /** The selected audio track's id, -1 for none; an id not in [audioTracks] is refused. */
    var audioTrack = -1
        set(value) { if (value == -1 || audioTracks.orEmpty().any { it.id == value }) field = value }

    /** The selected subtitle track's id, -1 for off; an id not in [spuTracks] is refused. */
    var spuTrack = -1
        set(value) { if (value == -1 || spuTracks.orEmpty().any { it.id == value }) field = value }

    fun setEventListener(listener: ((Event) -> Unit)?) { this.listener = listener }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {
        videoLayout = layout
    }

    fun detachViews() { videoLayout = null }

    fun play() {
        val m = media ?: return
        if (isPlaying) return
        if (!opened || ended) {
            // A URI without a scheme names nothing any input could open.
            if (m.uri.scheme == null) return send(Event(Event.EncounteredError))
            opened = true
            ended = false
            base = m.startTimeMs.let { if (length > 0) it.coerceAtMost(length) else it }
            audioTrack = audioTracks?.getOrNull(1)?.id ?: -1
            spuTrack = -1
            send(Event(Event.Buffering, buffering = 100f))
            m.slaves.forEach { _ -> send(Event(Event.ESAdded)) }
            if (length > 0) send(Event(Event.LengthChanged, lengthChanged = length))
        }
        anchor = SystemClock.uptimeMillis()
        isPlaying = true
        send(Event(Event.Playing))
        handler.postDelayed(tick, TICK_MS)
    }

    fun pause() {
        if (!isPlaying) return
        base = time
        isPlaying = false
        handler.removeCallbacks(tick)
        send(Event(Event.Paused))
    }

    fun stop() {
        handler.removeCallbacks(tick)
        isPlaying = false
        opened = false
        ended = false
        base = 0L
    }

    /** Stops, drops the media and the listener; events not yet delivered are dropped too. */
    fun release() {
        media = null
        videoLayout = null
        listener = null
        handler.removeCallbacksAndMessages(null)
    }

    private fun end() {
        base = length
        isPlaying = false
        ended = true
        send(Event(Event.EndReached))
    }

    /** Tracks of one slave type, ids being the slaves' places in the media; null when none. */
    private fun tracks(type: Int): Array<TrackDescription>? {
        val m = media?.takeIf { opened } ?: return null
        val own = m.slaves.withIndex().filter { it.value.type == type }
            .mapIndexed { n, slave -> TrackDescription(slave.index, "Track ${n + 1}") }
        return if (own.isEmpty()) null else (listOf(TrackDescription(-1, "Disable")) + own).toTypedArray()
    }

    private fun send(event: Event) { handler.post { listener?.invoke(event) } }

    companion object {
        const val TICK_MS = 250L
    }
}
