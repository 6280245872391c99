/*
 * Lists the library sort choices, each with an Arabic and an English label, a comma-separated
 * sortBy field list and an order of "Ascending" or "Descending".
 */
package me.showmax.tv.ui

/** Library sort options; each maps to a sort field list and an order. */
enum class SortOption(val ar: String, val en: String, val sortBy: String, val order: String) {
    /**
     * Every option ends its field list with SortName, after any date or rating fields.
     */
    AddedNewest("الأحدث إضافة", "Newest added", "DateCreated,SortName", "Descending"),
    AddedOldest("الأقدم إضافة", "Oldest added", "DateCreated,SortName", "Ascending"),
    ReleasedNewest("الأحدث إصداراً", "Newest release", "PremiereDate,ProductionYear,SortName", "Descending"),
    ReleasedOldest("الأقدم إصداراً", "Oldest release", "PremiereDate,ProductionYear,SortName", "Ascending"),
    Name("الاسم (أ - ي)", "Name (A–Z)", "SortName", "Ascending"),
    Rating("الأعلى تقييماً", "Top rated", "CommunityRating,SortName", "Descending");
}
