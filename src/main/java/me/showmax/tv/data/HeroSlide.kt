/*
 * Pairs one Item with a Quality, without any serialization annotations.
 */
package me.showmax.tv.data

data class HeroSlide(val item: Item, val quality: Quality)
