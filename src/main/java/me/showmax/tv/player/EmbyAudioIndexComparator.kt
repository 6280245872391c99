package me.showmax.tv.player

import me.showmax.tv.data.MediaStream

/** Orders audio streams by their stream index. */
private class EmbyAudioIndexComparator : Comparator<MediaStream> {
    /**
     * Equal indexes compare as 0, so sorting keeps their input order.
     */
    override fun compare(a: MediaStream, b: MediaStream) =
        compareValues(a.index, b.index)
}
