/*
 * Builds hero slides for the given ids, with a lambda that returns the latest items of the given
 * type.
 */
package me.showmax.tv.data

internal suspend fun Catalog.heroSlidesFor(heroIds: List<String>, type: String): List<HeroSlide> =
    heroSlides(heroIds) { latestForType(type) }
