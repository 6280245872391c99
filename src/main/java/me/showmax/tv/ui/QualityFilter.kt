package me.showmax.tv.ui

// Quality filter options with Arabic and English labels.
enum class QualityFilter(val ar: String, val en: String) {
    /**
     * Only Any has a different Arabic label.
     */
    Any("كل الجودات", "Any quality"),
    UHD("4K", "4K"),
    HD("HD / FHD", "HD / FHD"),
    SD("SD", "SD"),
}
