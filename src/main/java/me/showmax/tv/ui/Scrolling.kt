package me.showmax.tv.ui

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Never auto‑scrolls when focus moves; scrolling is driven explicitly. */
val NoAutoScroll: BringIntoViewSpec = object : BringIntoViewSpec {
    // Returning 0 means focus changes never scroll the container. Scrolling happens only through
    // scrollsTo.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float) = 0f
}

/** Scroll the list so [index] is at the top when this gains focus — only if it isn't there already. */
fun Modifier.scrollsTo(
    list: LazyListState,
    index: Int,
    scope: CoroutineScope,
): Modifier = this.onFocusChanged { f ->
    if (f.hasFocus && (list.firstVisibleItemIndex != index || list.firstVisibleItemScrollOffset != 0)) {
        // The check skips a new animation when the item is already at the top with zero offset.
        scope.launch { list.animateScrollToItem(index) }
    }
}
