package me.showmax.tv.data

// Picks the row title from its Arabic and English forms.
internal fun Catalog.homeRowTitle(spec: HomeRow): (String, String) -> String = { ar, en -> t(ar, en) }
