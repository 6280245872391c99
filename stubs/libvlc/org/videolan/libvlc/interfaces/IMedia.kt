// Stand-in for libVLC (org.videolan.libvlc): the real renderer's native libraries cannot run here.
// Only what the player calls.
package org.videolan.libvlc.interfaces

/** A media, as [org.videolan.libvlc.Media] is one. */
interface IMedia {
    /** An extra input played along with the media, e.g. an external subtitle file at [uri]. */
    class Slave(val type: Int, val priority: Int, val uri: String) {
        object Type {
            const val Subtitle = 0
            const val Audio = 1
        }
    }
}
