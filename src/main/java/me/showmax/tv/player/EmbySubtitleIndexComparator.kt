/*
 * Compares subtitle streams by index, lower index first, through compareValues.
 */
package me.showmax.tv.player

import me.showmax.tv.data.MediaStream

private class EmbySubtitleIndexComparator : Comparator<MediaStream> {
    override fun compare(a: MediaStream, b: MediaStream) =
        compareValues(a.index, b.index)
}
