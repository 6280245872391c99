// Stand-in for libVLC (org.videolan.libvlc): the real renderer's native libraries cannot run here.
// The layout a MediaPlayer is attached to; the stand-in draws no video into it.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
