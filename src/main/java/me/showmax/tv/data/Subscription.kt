package me.showmax.tv.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

/** The account's subscription; end is the last day (yyyy-MM-dd), null when unknown. */
@Serializable
data class Subscription(val end: String? = null) {
    /** Whole days from today to end: 0 on the last day, negative once ended, null when unknown. */
    fun daysLeft(): Int? {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val last = end?.let { runCatching { f.parse(it) }.getOrNull() } ?: return null
        val today = f.parse(f.format(Date()))!!
        return Math.round((last.time - today.time) / 86_400_000.0).toInt()
    }
}
