package me.showmax.tv.data

// "New in <name>": the latest 20 items under one item, scoped by its id.
internal suspend fun Catalog.homeRowNewIn(item: Item): Row {
    // Arabic and English forms both embed the item's name verbatim.
    val title = t("الجديد في ${item.name}", "New in ${item.name}")
    return Row(title, latest(item.id, null, 20))
}
