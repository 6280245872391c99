/*
 * Draws a discover tile as a clickable card that is 360 by 184 dp. Its body is either a fitted
 * logo, or a cropped image dimmed by a scrim with the name on top. Both images load asynchronously
 * over the same dark blue gradient, which shows wherever no image covers it.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

@Composable
internal fun DiscoverTileCard(tile: SeerrTile, onOpen: () -> Unit) {
    // The 184 dp height matches the row height set in seerrDiscoverTiles, so the card fills the
    // row.
    CardTile(onClick = onOpen, modifier = Modifier.width(360.dp).height(184.dp)) { SeerrTileBody(tile) }
}

/** A tile's face: its logo fitted, or its image cropped under a scrim with the name. */
@Composable
internal fun SeerrTileBody(tile: SeerrTile) {
        // Later children in this Box paint over earlier ones, so the image, the scrim and the text
        // must stay in that order.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(Color(0xFF1B2A4A), Color(0xFF0E1526)))),
            contentAlignment = Alignment.Center
        ) {
            if (tile.logo) {
                // Logo tiles show the whole image, padded, over the gradient.
                AsyncImage(
                    model = tile.image,
                    contentDescription = tile.name,
                    modifier = Modifier.fillMaxSize().padding(26.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                AsyncImage(
                    model = tile.image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // An alpha of 0x99 is about 60 percent black, which darkens the photo so the white
                // name stays readable.
                Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)))
                // Only image tiles draw the name. Logo tiles show the logo and carry the name only
                // as its content description.
                Text(text = tile.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
}
