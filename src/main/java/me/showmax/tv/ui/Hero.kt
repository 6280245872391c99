/*
 * Renders a TV home-screen hero banner: a full-width focusable carousel that cross-fades between
 * slides every eight seconds or on left/right key presses, with page-indicator dots drawn over it.
 * Each slide is layered as a backdrop, two gradients, a title logo or text, metadata, an overview
 * and a "More info" pill. HeroCarousel owns the current index and focus flag, and HeroSlideView
 * only reads them. On click, the key "hero" is stored in the focus memory, whose
 * modifierFor("hero") is also attached to the surface, and then the current slide's item is
 * opened.
 */
package me.showmax.tv.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import me.showmax.tv.R
import me.showmax.tv.data.HeroSlide
import me.showmax.tv.data.Item

@Composable
fun HeroCarousel(slides: List<HeroSlide>, modifier: Modifier = Modifier, onOpen: (Item) -> Unit) {
    // Returning early for an empty list keeps the modulo arithmetic below from dividing by zero
    // and slides[index] from failing.
    if (slides.isEmpty()) return
    val deps = LocalDeps.current
    // Keyed on slides, so a new list resets to the first slide rather than keeping an index that a
    // shorter list may not have.
    var index by remember(slides) { mutableIntStateOf(0) }
    var focused by remember { mutableStateOf(false) }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Keyed on index as well, so any manual change restarts the effect and its 8000 ms timer, and
    // auto-advance waits a full interval after each key press; with 3 slides, index 2 wraps to 0.
    LaunchedEffect(slides, index) {
        delay(8000)
        index = (index + 1) % slides.size
    }

    val memory = LocalFocusMemory.current
    val colors = ClickableSurfaceDefaults.colors(
        containerColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
    )
    // A focused scale of 1f stops the 430 dp banner from growing, and the transparent colors
    // remove any focus tint, so focus shows only through the pill styling in HeroSlideView.
    val scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
    Surface(
        onClick = {
            memory?.key = "hero"
            onOpen(slides[index].item)
        },
        modifier = modifier
            .then(memory?.modifierFor("hero") ?: Modifier)
            .fillMaxWidth()
            .height(430.dp)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Swapping the keys in right-to-left layouts makes "next" move toward the end of
                // the reading direction.
                val next = if (rtl) Key.DirectionLeft else Key.DirectionRight
                val prev = if (rtl) Key.DirectionRight else Key.DirectionLeft
                // Returning true consumes the key, so left and right change slides instead of
                // moving focus out of the banner, while other keys return false and reach normal
                // focus handling.
                when (e.key) {
                    next -> { index = (index + 1) % slides.size; true }
                    // Adding slides.size before the modulo keeps the result non-negative: with 4
                    // slides, index 0 gives (0 - 1 + 4) % 4 = 3, whereas Kotlin's % on -1 would
                    // give -1.
                    prev -> { index = (index - 1 + slides.size) % slides.size; true }
                    else -> false
                }
            },
        colors = colors,
        scale = scale,
    ) {
        // The target state is the slide object, so the 700 ms cross-fade runs whenever the index
        // points at a different slide.
        AnimatedContent(
            targetState = slides[index],
            transitionSpec = { fadeIn(tween(700)) togetherWith fadeOut(tween(700)) },
            label = "hero",
        ) { s ->
            HeroSlideView(s, deps.ar, focused)
        }
        // Drawn after the animated content, so the dots sit over the slide at the bottom centre;
        // the current dot is widened to 22 dp and opaque.
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            slides.indices.forEach { i ->
                Box(
                    Modifier
                        .size(width = if (i == index) 22.dp else 7.dp, height = 7.dp)
                        .background(
                            if (i == index) Color.White else Color(0x66FFFFFF),
                            CircleShape,
                        )
                )
            }
        }
    }
}

/**
 * Stateless per-slide view; ar is passed on to MetaLine as arabic, and focused only restyles the
 * pill.
 */
@Composable
private fun HeroSlideView(slide: HeroSlide, ar: Boolean, focused: Boolean) {
    val deps = LocalDeps.current
    val emby = deps.emby
    val s = slide.item
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    Box(Modifier.fillMaxSize()) {
        // Cropped to fill the box; the two gradient boxes drawn after it paint over the image.
        AsyncImage(
            model = emby.backdropUrl(s),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Gradient from the start edge
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    if (rtl) listOf(Color(0x00000000), Brand.background.copy(alpha = 0.75f), Brand.background)
                    else listOf(Brand.background, Brand.background.copy(alpha = 0.75f), Color(0x00000000))
                )
            )
        )
        // Bottom fade to page bg
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color(0x00000000), Color(0x00000000), Brand.background)
                )
            )
        )

        // Anchored bottom-start with a 48 dp start inset and a 620 dp width cap, so the text sits
        // over the area both gradients darken.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 48.dp, bottom = 40.dp)
                .widthIn(max = 620.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Title (logo when available)
            val logo = emby.logoUrl(s)
            // logoUrl may return null, in which case the item name is drawn as 44 sp bold text
            // instead.
            if (logo != null) {
                AsyncImage(
                    model = logo, contentDescription = s.name,
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart,
                    modifier = Modifier.heightIn(max = 130.dp).widthIn(max = 440.dp),
                )
            } else {
                Text(s.name, color = Brand.text, fontSize = 44.sp, fontWeight = FontWeight.Bold)
            }

            MetaLine(s, quality = slide.quality, arabic = ar)

            // The overview is left out entirely when null and is otherwise clamped to three lines
            // with an ellipsis.
            s.overview?.let {
                Text(
                    it, color = Brand.text.copy(alpha = 0.9f), fontSize = 16.sp,
                    maxLines = 3, overflow = TextOverflow.Ellipsis, lineHeight = 23.sp,
                )
            }

            // Adds to the column's 12 dp spacing, giving 14 dp above the pill.
            Spacer(Modifier.height(2.dp))
            // "More info" button, highlighted while the hero is focused
            Row(
                Modifier
                    .background(
                        if (focused) Color.White else Color(0x33FFFFFF),
                        RoundedCornerShape(24.dp),
                    )
                    .padding(horizontal = 20.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text and icon colours invert with focus: black on a white pill when focused,
                // white on a translucent pill otherwise.
                Text(
                    stringResource(R.string.more_info),
                    color = if (focused) Color.Black else Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (focused) Color.Black else Color.White,
                )
            }
        }
    }
}
