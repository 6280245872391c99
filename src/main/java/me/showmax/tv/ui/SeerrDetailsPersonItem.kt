/*
 * Draws one cast entry in a lazy row, picked by index from the list given at construction. The
 * card is a fixed-width, focusable column. It holds the profile picture cropped into a circle,
 * then the name and, when present, the character. Each text is cut to one line with an ellipsis.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import me.showmax.tv.data.SeerrPerson

// One cast member card: round profile picture, name and optional character.
class SeerrDetailsPersonItem(val items: List<SeerrPerson>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val person = items[index]
        Column(
            modifier = Modifier.width(110.dp).focusable(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AsyncImage(
                model = tmdb(person.profilePath, "w185"),
                contentDescription = person.name,
                modifier =
                Modifier.size(90.dp)
                    .clip(CircleShape)
                    .background(Brand.surface),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = person.name,
                color = Brand.text,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
            // A null character adds no second line, so the card is one line shorter.
            person.character?.let {
                Text(
                    text = it,
                    color = Brand.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

}
