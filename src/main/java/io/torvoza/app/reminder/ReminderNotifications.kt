/*
 * Decides whether the daily study notification can be posted and posts it. availability checks the
 * blockers in a fixed order. show posts only when that returns AVAILABLE and creates the channel
 * just before posting. It also stores the local date of each unforced successful post in private
 * SharedPreferences, which is how later alarm calls skip the rest of that day. A failed post is
 * logged to DiagnosticLogStore and leaves the stored date unchanged.
 */
package io.torvoza.app.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.torvoza.app.MainActivity
import io.torvoza.app.R
import io.torvoza.app.diagnostics.DiagnosticLogStore
import java.time.LocalDate

object ReminderNotifications {
    /**
     * Posting again with this fixed id replaces an earlier reminder that is still showing.
     */
    private const val NOTIFICATION_ID = 2201
    /**
     * Also read by availability; the user's channel settings belong to this id.
     */
    private const val CHANNEL_ID = "torvoza-study-reminder"
    private const val PREFS = "torvoza_reminder"
    /**
     * Holds the last posted date as ISO text, compared with today's LocalDate string.
     */
    private const val KEY_LAST_SHOWN_DATE = "last_shown_date"

    /**
     * Checked in order: runtime permission (API 33+), app-level notifications, then the reminder
     * channel once it exists.
     */
    fun availability(context: Context): ReminderAvailability {
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ReminderAvailability.RUNTIME_PERMISSION_REQUIRED
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return ReminderAvailability.APP_NOTIFICATIONS_DISABLED
        }
        // The channel is null until show first creates it, and a missing channel does not block
        // posting.
        val channel = context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(CHANNEL_ID)
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return ReminderAvailability.CHANNEL_DISABLED
        }
        return ReminderAvailability.AVAILABLE
    }

    /**
     * Posts the daily study reminder and returns whether it was posted. Without force (the alarm)
     * it is posted at most once per local day; force (the test button) always posts.
     */
    fun show(context: Context, force: Boolean = false): Boolean {
        // force skips only the once-a-day check, never this availability check.
        if (availability(context) != ReminderAvailability.AVAILABLE) return false
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        if (!force && preferences.getString(KEY_LAST_SHOWN_DATE, null) == today) return false
        // Creating an existing channel leaves the user's importance setting as it is, so calling
        // this on every post does not undo a user's change.
        ensureChannel(context)
        val openIntent = PendingIntent.getActivity(
            context,
            501,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_torvoza)
            .setContentTitle("每日学习提醒")
            .setContentText("今天的单词还在等你，花几分钟完成今日学习吧。")
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A throw from notify, such as a SecurityException, becomes false instead of reaching the
        // caller. The date is written only after success and only for unforced posts, so a test
        // post does not use up the day.
        return runCatching {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }.onFailure { error ->
            DiagnosticLogStore.record("REMINDER_SHOW_FAILED", error.javaClass.simpleName)
        }.isSuccess.also { shown ->
            if (shown && !force) preferences.edit().putString(KEY_LAST_SHOWN_DATE, today).apply()
        }
    }

    private fun ensureChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "学习提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "每日学习提醒"
            },
        )
    }
}
