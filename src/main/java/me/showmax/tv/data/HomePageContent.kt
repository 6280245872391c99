package me.showmax.tv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// The home page: hero slides plus the configured home rows, all loaded
// concurrently.
internal suspend fun Catalog.homePageContent(config: AppConfig): PageContent = coroutineScope {
    val heroIds = config.hero["home"] ?: emptyList()
    val heroDeferred = async { homeHeroSlides(heroIds) }

    // A null home_rows falls back to Catalog.DEFAULT_HOME; an empty list is kept and yields no
    // rows.
    val homeRows = config.home_rows ?: Catalog.DEFAULT_HOME
    val rowDeferreds = homeRows.map { row ->
        async { loadHomeRows(config, row) }
    }
    // Each configured row's results are flattened in config order.
    PageContent(hero = heroDeferred.await(), rows = rowDeferreds.awaitAll().flatten())
}
