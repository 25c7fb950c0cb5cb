/*
 * Posts at most one update notification per version code, opening the release notes page or,
 * failing that, the APK URL. show returns false when notifications cannot be posted or when this
 * or a higher version was already announced, and true after posting. The highest announced version
 * is kept in its own preferences file.
 */
package io.torvoza.app.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.torvoza.app.R
import io.torvoza.app.diagnostics.DiagnosticLogStore

object UpdateNotifications {
    private const val NOTIFICATION_ID = 2101
    private const val CHANNEL_ID = "torvoza-app-updates"
    private const val PREFS = "torvoza_update_notifications"
    private const val KEY_LAST_NOTIFIED = "last_notified_version"

    fun show(context: Context, info: AppUpdateInfo): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: after 42 was announced, a later check reporting 42 or 41 posts nothing, while
        // 43 does.
        if (preferences.getInt(KEY_LAST_NOTIFIED, 0) >= info.versionCode) return false
        // The channel is created on every post. Re-creating an existing channel ID does not reset
        // the user's settings for it.
        ensureChannel(context)
        val openUrl = info.releaseNotesUrl ?: info.apkUrl
        val openIntent = PendingIntent.getActivity(
            context,
            402,
            Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_torvoza)
            .setContentTitle("词环有新版本")
            .setContentText("${info.versionName} 已发布，点击查看更新。")
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The fixed ID makes a newer notice replace one still shown, and setOnlyAlertOnce keeps
        // that replacement silent.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        // The version is stored only after notify, so an early return above leaves it eligible for
        // a later attempt.
        preferences.edit().putInt(KEY_LAST_NOTIFIED, info.versionCode).apply()
        DiagnosticLogStore.record("UPDATE_NOTIFICATION", "code=${info.versionCode}")
        return true
    }

    private fun ensureChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "词环正式版本更新通知"
            },
        )
    }
}
