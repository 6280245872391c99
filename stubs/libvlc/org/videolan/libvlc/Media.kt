// Stand-in for libVLC (org.videolan.libvlc): the real renderer's native libraries cannot run here.
// Only what the player calls; it fetches nothing from the URI.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.IMedia

/** A media to play: its URI, its `:option=value` options and its slave inputs. */
class Media(val libVlc: LibVLC, val uri: Uri) : IMedia {
    val options = mutableListOf<String>()
    val slaves = mutableListOf<IMedia.Slave>()

    fun addOption(option: String) { options += option }

    fun addSlave(slave: IMedia.Slave) { slaves += slave }

    /** Drops the caller's reference; a [MediaPlayer] given this media keeps its own. */
    fun release() = Unit

    /** Where playback opens: the `:start-time=` option (seconds) in milliseconds, else 0. */
    internal val startTimeMs: Long
        get() = options.lastOrNull { it.startsWith(":start-time=") }?.substringAfter('=')
            ?.toDoubleOrNull()?.let { (it * 1000).toLong().coerceAtLeast(0L) } ?: 0L
}
