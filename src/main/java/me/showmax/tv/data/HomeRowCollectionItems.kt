package me.showmax.tv.data

// With a snapshot, fetch its first 40 members by id; otherwise list up to 40 direct children
// of the row's ref (Emby `ParentId`, not recursive).
internal suspend fun Catalog.homeRowCollectionItems(snap: CollectionSnap?, spec: HomeRow): List<Item> =
    if (snap != null) emby.itemsByIds(snap.members.take(40)) else emby.items(mapOf("ParentId" to spec.ref, "Recursive" to "false", "Limit" to "40"))
