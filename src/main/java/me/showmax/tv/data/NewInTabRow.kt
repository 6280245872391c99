/*
 * Builds a titled row from a query on the tab's filters, sorted by DateCreated with 20 passed, or
 * returns null when filterParams yields none.
 */
package me.showmax.tv.data

internal suspend fun Catalog.newInTabRow(pageKey: String, tab: SubTab, type: String): Row? {
    val filters = filterParams(pageKey, tab) ?: return null
    val title = t("أضيف حديثاً في ${tab.title_ar}", "New in ${tab.title_en}")
    return Row(title, query(filters, type, "DateCreated", 20))
}
