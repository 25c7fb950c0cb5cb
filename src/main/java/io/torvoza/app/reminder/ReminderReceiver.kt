package io.torvoza.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.torvoza.app.diagnostics.DiagnosticLogStore

/**
 * Fired by the daily reminder alarm; shows the study reminder notification.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val shown = ReminderNotifications.show(context)
        DiagnosticLogStore.record("REMINDER_FIRED", "shown=$shown")
    }
}
