/*
 * Turns configured hero ids into slides via heroSlides, handing it latestHeroItems as a lambda.
 */
package me.showmax.tv.data

internal suspend fun Catalog.homeHeroSlides(heroIds: List<String>): List<HeroSlide> =
    heroSlides(heroIds) { latestHeroItems() }
