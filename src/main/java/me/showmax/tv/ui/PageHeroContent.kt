/*
 * Renders a page's hero carousel as one lazy list item. Pressing Up on the carousel moves focus to
 * navAbove, and opening a hero item passes it to onOpen.
 */
package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import me.showmax.tv.data.Item
import me.showmax.tv.data.PageContent

internal class PageHeroContent(
    private val content: PageContent,
    private val navAbove: FocusRequester,
    private val onOpen: (Item) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        HeroCarousel(
            content.hero,
            Modifier.focusOnKey(Key.DirectionUp) { navAbove },
            onOpen,
        )
    }
}
