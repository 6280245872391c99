/*
 * Builds a tab's hero slides from heroIds, and passes heroSlides a DateCreated query for eight
 * items.
 */
package me.showmax.tv.data

internal suspend fun Catalog.tabHero(
    heroIds: List<String>,
    base: Map<String, String>,
    type: String
): List<HeroSlide> =
    heroSlides(heroIds) { query(base, type, "DateCreated", 8) }
