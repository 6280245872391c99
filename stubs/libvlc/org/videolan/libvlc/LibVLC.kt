// Stand-in for libVLC (org.videolan.libvlc): the real renderer's native libraries cannot run here.
// Only what the player calls; it draws no video.
package org.videolan.libvlc

import android.content.Context

/** The libVLC instance a [Media] and a [MediaPlayer] belong to. Keeps its start options. */
class LibVLC(val context: Context, val options: List<String>) {
    /** Nothing native is held, so there is nothing to free. */
    fun release() = Unit
}
