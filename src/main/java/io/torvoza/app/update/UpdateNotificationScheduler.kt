/*
 * Registers a repeating, non-wakeup broadcast to UpdateCheckReceiver, first six hours from now and
 * then roughly every 24 hours. A FLAG_NO_CREATE lookup detects an existing registration. Without
 * force the method returns early. With force, the same PendingIntent is registered again, which
 * replaces the earlier alarm.
 */
package io.torvoza.app.update

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.torvoza.app.diagnostics.DiagnosticLogStore

object UpdateNotificationScheduler {
    private const val REQUEST_CODE = 401

    fun ensureScheduled(context: Context, force: Boolean = false) {
        val existing = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, UpdateCheckReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        )
        if (existing != null && !force) return
        val pending = existing ?: PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, UpdateCheckReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Inexact repeating lets the system batch deliveries.
        context.getSystemService(AlarmManager::class.java)!!.setInexactRepeating(
            AlarmManager.RTC,
            UpdateSchedulePolicy.firstCheckAt(System.currentTimeMillis()),
            UpdateSchedulePolicy.CHECK_INTERVAL_MS,
            pending,
        )
        DiagnosticLogStore.record("UPDATE_CHECK_SCHEDULED", "intervalHours=24")
    }
}
