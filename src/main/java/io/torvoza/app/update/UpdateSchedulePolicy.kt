/*
 * Fixes update timing: the first check comes six hours after scheduling, then one every 24 hours.
 */
package io.torvoza.app.update

object UpdateSchedulePolicy {
    const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1_000L
    private const val FIRST_CHECK_DELAY_MS = 6L * 60L * 60L * 1_000L

    fun firstCheckAt(now: Long): Long = now + FIRST_CHECK_DELAY_MS
}
