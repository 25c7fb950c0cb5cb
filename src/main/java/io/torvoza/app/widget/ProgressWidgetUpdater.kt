/*
 * Rebuilds every progress widget from the repository. updateAll looks up the placed widget ids and
 * passes them to update. update reads settings and today's counts once, clamps them through
 * widgetProgress, and then fills one RemoteViews per id. Both functions suspend, so they must run
 * inside a coroutine, as the provider does on IO.
 */
package io.torvoza.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import io.torvoza.app.MainActivity
import io.torvoza.app.R
import io.torvoza.app.TorvoZaApplication
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object ProgressWidgetUpdater {
    suspend fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(context, ProgressWidgetProvider::class.java),
        )
        // With no widgets placed, the repository is never touched.
        if (ids.isNotEmpty()) {
            update(context, manager, ids)
        }
    }

    suspend fun update(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        val container = (context.applicationContext as TorvoZaApplication).container
        val repo = container.repository
        // Seeding is requested before any settings or counts are read.
        repo.ensureSeed()
        val settings = repo.currentSettings()
        val counts = repo.todayCounts(settings.wordbookId)
        // Falls back to a fixed label when no wordbook matches the selected id.
        val wordbookName = repo.allWordbooks().firstOrNull { it.id == settings.wordbookId }?.name
            ?: "当前词书"
        val progress = widgetProgress(
            newAnswers = counts.newAnswers,
            newTarget = settings.dailyNewTarget,
            reviewAnswers = counts.reviewAnswers,
            reviewTarget = settings.dailyReviewTarget,
        )

        // All widgets share one immutable intent with request code 301, and FLAG_UPDATE_CURRENT
        // reuses that same PendingIntent on each refresh.
        val openApp = PendingIntent.getActivity(
            context,
            301,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        ids.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_progress)
            val dateLabel = LocalDate.now().format(
                DateTimeFormatter.ofPattern("M月d日", Locale.CHINA),
            )
            views.setTextViewText(R.id.widget_date, "$dateLabel · 今日进度")
            views.setTextViewText(R.id.widget_wordbook, wordbookName)
            views.setTextViewText(
                R.id.widget_new_value,
                "${progress.newDone} / ${settings.dailyNewTarget}",
            )
            views.setTextViewText(
                R.id.widget_review_value,
                "${progress.reviewDone} / ${settings.dailyReviewTarget}",
            )
            // remaining counts only what is left of each target, so extra answers in one category
            // never offset the other.
            views.setTextViewText(
                R.id.widget_remaining,
                if (progress.remaining == 0) "今日完成，收工。" else "还剩 ${progress.remaining} 个，打开继续",
            )
            // The max is raised to at least 1 so a zero target still gives a valid bar; newDone is
            // already clamped to the target.
            views.setProgressBar(
                R.id.widget_new_progress,
                settings.dailyNewTarget.coerceAtLeast(1),
                progress.newDone,
                false,
            )
            views.setProgressBar(
                R.id.widget_review_progress,
                settings.dailyReviewTarget.coerceAtLeast(1),
                progress.reviewDone,
                false,
            )
            views.setOnClickPendingIntent(R.id.widget_root, openApp)
            manager.updateAppWidget(widgetId, views)
        }
    }
}
