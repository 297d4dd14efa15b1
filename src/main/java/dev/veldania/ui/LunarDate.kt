/*
 * Formats a date as a lunar month and day label, read from an ICU ChineseCalendar in the default
 * time zone.
 */
package dev.veldania.ui

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import java.util.Date

object LunarDate {
    fun format(date: Date): String {
        val lunar = ChineseCalendar(TimeZone.getDefault()).apply { time = date }
        val monthNames = listOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
        val dayNumber = lunar[ChineseCalendar.DAY_OF_MONTH]
        val small = listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
        // Days 1 to 30 map to two-character labels; for example, 23 gives 廿 plus small[2]. Any
        // other value yields --.
        val day = when (dayNumber) {
            in 1..10 -> "初${small[dayNumber - 1]}"
            in 11..19 -> "十${small[dayNumber - 11]}"
            20 -> "二十"
            in 21..29 -> "廿${small[dayNumber - 21]}"
            30 -> "三十"
            else -> "--"
        }
        val leap = if (lunar[ChineseCalendar.IS_LEAP_MONTH] == 1) "闰" else ""
        // ICU's MONTH is zero-based, so it indexes monthNames directly.
        return "农历 $leap${monthNames[lunar[ChineseCalendar.MONTH]]}月$day"
    }
}
