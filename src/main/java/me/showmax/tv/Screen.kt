/*
 * Lists screen destinations as cases of a sealed interface; the data-class cases carry the id,
 * query or path each destination needs.
 */
package me.showmax.tv

import me.showmax.tv.data.MoreQuery

sealed interface Screen {
    data object Login : Screen
    data object Main : Screen
    data class Details(val itemId: String) : Screen
    data class Collection(val collectionId: String) : Screen
    data class FullList(val query: MoreQuery) : Screen
    data class SeerrDetails(val type: String, val tmdbId: Int) : Screen
    data class SeerrList(val title: String, val path: String) : Screen
}
