/*
 * Serves widget update broadcasts by handing the refresh to a background coroutine. goAsync keeps
 * the broadcast alive until ProgressWidgetUpdater returns.
 */
package io.torvoza.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ProgressWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                ProgressWidgetUpdater.update(context, manager, appWidgetIds)
            } finally {
                pending.finish()
            }
        }
    }
}
