/*
 * Runs an update check off the main thread when the broadcast arrives and reports the outcome: an
 * available version becomes a notification, while current or failed results go only to the
 * diagnostic log.
 */
package io.torvoza.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.torvoza.app.BuildIdentity
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.diagnostics.DiagnosticLogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 后台检查更新入口：有可安装版本时发出通知。
 */
class UpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Casts the application context to TorvoZaApplication, whose container supplies
                // the update checker.
                val container = (context.applicationContext as TorvoZaApplication).container
                when (val result = container.updateChecker.check(
                    BuildIdentity.versionCode,
                    BuildIdentity.applicationId,
                    true,
                )) {
                    is UpdateCheckResult.Available -> UpdateNotifications.show(context, result.info)
                    UpdateCheckResult.Current -> DiagnosticLogStore.record(
                        "UPDATE_BACKGROUND_CURRENT",
                        "code=${BuildIdentity.versionCode}",
                    )
                    is UpdateCheckResult.Failed -> DiagnosticLogStore.record(
                        "UPDATE_BACKGROUND_FAILED",
                        result.message,
                    )
                }
            } finally {
                // Sits in finally so the broadcast is released even if the check or the
                // notification throws.
                pending.finish()
            }
        }
    }
}
