/*
 * Checks how Catalog.qualityOf maps the first video stream's size and range to a badge, and how
 * Session.normalizeDomain adds a scheme and trims spaces and slashes.
 */
package me.showmax.tv.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** The quality badge's thresholds and dynamic ranges, and the server address's normal form. */
class QualityAndDomainTest {
    private fun video(w: Int?, h: Int?, range: String? = null) = MediaStream("Video", width = w, height = h, videoRange = range)

    @Test
    fun qualityReadsTheFirstVideoStream() {
        // Only the first video stream counts: the later 640×360 stream is ignored. Either
        // dimension can lift the tier, so 1920×800 and 1440×1080 both read FHD. DolbyVision and
        // DOVI read "Dolby Vision", HDR10 and HLG read "HDR", SDR shows no range, and a missing
        // size or a missing video stream shows no badge.
        val cases = mapOf(
            listOf(MediaStream("Audio"), video(3840, 1600, "HDR10+"), video(640, 360)) to Quality("4K", "HDR10+"),
            listOf(video(1920, 800, "DolbyVision")) to Quality("FHD", "Dolby Vision"),
            listOf(video(1440, 1080, "DOVI")) to Quality("FHD", "Dolby Vision"),
            listOf(video(1280, 720, "HDR10")) to Quality("HD", "HDR"),
            listOf(video(960, 720, "HLG")) to Quality("HD", "HDR"),
            listOf(video(720, 576, "SDR")) to Quality("SD", null),
            listOf(video(null, null)) to Quality(null, null),
            listOf(MediaStream("Audio")) to Quality(null, null),
        )
        cases.forEach { (streams, quality) -> assertEquals(quality, Catalog.qualityOf(streams)) }
    }

    @Test
    fun domainGetsASchemeAndLosesTheTrailingSlash() {
        assertEquals("http://demo.example.com", Session.normalizeDomain("  demo.example.com/ "))
        // An existing https scheme and port are kept, and every trailing slash is removed.
        assertEquals("https://tv.example.com:8096", Session.normalizeDomain("https://tv.example.com:8096//"))
        // Input that is only spaces and a slash becomes the empty string, with no scheme added.
        assertEquals("", Session.normalizeDomain(" / "))
    }
}
