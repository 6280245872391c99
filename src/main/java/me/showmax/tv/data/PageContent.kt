package me.showmax.tv.data

/** Content of a page: hero slides plus rows. */
data class PageContent(val hero: List<HeroSlide>, val rows: List<Row>)
