package io.torvoza.app.reminder

import java.util.Locale

/**
 * A daily reminder time; normalized is the zero-padded "HH:mm" form that is stored.
 */
data class ReminderClockTime(
    val hour: Int,
    val minute: Int,
) {
    val normalized: String get() = String.format(Locale.ROOT, "%02d:%02d", hour, minute)
}

private val CLOCK_TIME = Regex("""(\d{1,2}):(\d{2})""")

/**
 * Parses "HH:mm" (the hour may have one digit, surrounding spaces are ignored); returns null for
 * any other form or an hour/minute out of range, so "25:00" gives null.
 */
fun parseReminderClockTime(value: String): ReminderClockTime? {
    val match = CLOCK_TIME.matchEntire(value.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    if (hour !in 0..23 || minute !in 0..59) return null
    return ReminderClockTime(hour, minute)
}
