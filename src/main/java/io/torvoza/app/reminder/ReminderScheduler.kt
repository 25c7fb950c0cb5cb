/*
 * Registers and removes the repeating broadcast alarm behind the daily reminder. schedule and
 * cancel both build the PendingIntent from the same request code and intent, so cancel matches
 * whatever schedule set.
 */
package io.torvoza.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * One inexact daily alarm that fires ReminderReceiver; scheduling again replaces it.
 */
object ReminderScheduler {
    private const val REQUEST_CODE = 502

    fun schedule(context: Context, hour: Int, minute: Int) {
        // The next occurrence of hour:minute, today if it is still ahead, otherwise tomorrow.
        val now = LocalDateTime.now()
        var next = LocalDateTime.of(LocalDate.now(), LocalTime.of(hour, minute))
        // Equal times count as passed: scheduling 21:00 at either 21:00 or 21:30 yields 21:00
        // tomorrow.
        if (!next.isAfter(now)) next = next.plusDays(1)
        val triggerAt = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Because the alarm is inexact, delivery may drift from triggerAt; it then repeats about
        // once a day.
        context.getSystemService(AlarmManager::class.java)!!.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            AlarmManager.INTERVAL_DAY,
            pendingIntent(context),
        )
    }

    fun cancel(context: Context) {
        val pending = pendingIntent(context)
        context.getSystemService(AlarmManager::class.java)!!.cancel(pending)
        // Cancelling the PendingIntent as well removes it from the system, not just the alarm.
        pending.cancel()
    }

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
