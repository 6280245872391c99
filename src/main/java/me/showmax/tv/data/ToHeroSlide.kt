/*
 * Builds a HeroSlide from an item paired with the result of quality for that item.
 */
package me.showmax.tv.data

internal suspend fun Catalog.toHeroSlide(item: Item) = HeroSlide(item, quality(item))
