/*
 * Builds the app container when the process starts, then sets up diagnostic logging with crash
 * capture and schedules update notifications.
 */
package io.torvoza.app

import android.app.Application

import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.update.UpdateNotificationScheduler

class TorvoZaApplication : Application() {
    /**
     * Readable anywhere, but only onCreate assigns it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Initialized first, ahead of the crash handler install and the startup record.
        DiagnosticLogStore.initialize(this)
        DiagnosticLogStore.installCrashHandler(BuildIdentity.asLine())
        DiagnosticLogStore.record("APP_START", "RUNTIME_BUILD_IDENTITY=${BuildIdentity.asLine()}")
        UpdateNotificationScheduler.ensureScheduled(this)
    }
}
