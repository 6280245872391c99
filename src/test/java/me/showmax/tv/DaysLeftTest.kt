package me.showmax.tv

import java.time.LocalDate
import me.showmax.tv.data.Subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The days left that the subscription lock rests on: whole days, 0 on the last day, null when unknown. */
class DaysLeftTest {
    @Test
    fun countsWholeDaysFromToday() {
        val days = listOf(-1L, 0, 1, 365)
        assertEquals(days.map { it.toInt() }, days.map { Subscription(LocalDate.now().plusDays(it).toString()).daysLeft() })
        assertNull(Subscription(null).daysLeft())
        assertNull(Subscription("soon").daysLeft())
    }
}
