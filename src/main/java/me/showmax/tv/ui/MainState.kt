package me.showmax.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.showmax.tv.data.AppConfig
import me.showmax.tv.data.Item
import me.showmax.tv.data.UpdateInfo
import java.util.HashMap

class MainState {
    /**
     * Null until a config has been set.
     */
    var config by mutableStateOf<AppConfig?>(null)
    var page by mutableIntStateOf(HOME)

    // Update-Banner wurde weggeklickt (nur im Speicher, bis App-Neustart).
    var updateDismissed by mutableStateOf(false)

    // Verfügbares Update, falls vorhanden.
    var myUpdate by mutableStateOf<UpdateInfo?>(null)

    /** Versionszähler für den Config-Stand. */
    var configVersion by mutableIntStateOf(0)

    /** Sub-Page-Auswahl (Index) pro Key */
    val subIndex = mutableStateMapOf<String, Int>()

    /** Lade-Zustand pro Key */
    internal val cache = mutableStateMapOf<String, Load>()

    /** Fokus-Memory für die Navigation */
    val memory = FocusMemory()

    var searchQuery by mutableStateOf("")

    /**
     * Meine Liste-Filter ("all" = "Alle").
     */
    var myListFilter by mutableStateOf("all")

    /**
     * Zustand für "Was fehlt?" (Seerr).
     */
    val seerr = SeerrState()

    var searchResults by mutableStateOf<List<Item>>(emptyList())

    // Scrollzustand des Such-Grids.
    val searchGrid = LazyGridState()

    /**
     * Also a plain HashMap, so Compose does not observe changes here.
     */
    val browse = HashMap<String, BrowseState>()

    /**
     * Plain HashMap, not Compose state, so adding entries triggers no recomposition.
     */
    private val lists = HashMap<String, LazyListState>()

    /**
     * Creates the list state on first use of a key and returns that same instance afterwards, so
     * each key keeps its scroll position while this MainState lives.
     */
    fun list(key: String) = lists.getOrPut(key) { LazyListState() }

    // Einmaliger Auto-Fokus nach dem ersten Laden erledigt.
    var initialFocusDone = false

    // Beim Zurückkehren den Fokus auf die Navigation setzen.
    var focusNavOnReturn = false
}
