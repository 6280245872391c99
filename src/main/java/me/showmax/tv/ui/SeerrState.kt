package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.showmax.tv.data.SeerrMe
import me.showmax.tv.data.SeerrMedia

/**
 * Observable Seerr screen state: the current user, loaded sections, error, search and scroll position.
 */
class SeerrState {
    var me: SeerrMe? by mutableStateOf(null)
    /**
     * Starts as null, which is a different state from an empty list.
     */
    var sections: List<SeerrSection>? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    var searchOpen by mutableStateOf(false)
    var query by mutableStateOf("")
    /**
     * Starts as an empty list rather than null.
     */
    var results: List<SeerrMedia> by mutableStateOf(emptyList())
    /** Saved scroll position of the screen's list. */
    val list = LazyListState()
}
