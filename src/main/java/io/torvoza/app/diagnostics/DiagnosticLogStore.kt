/*
 * Keeps a rolling in-memory log of at most 200 timestamped event lines, echoes each line to logcat
 * and saves the log to a private file. It also writes uncaught exceptions to a separate crash file
 * for the next launch. initialize must run first, because it sets the context that every file
 * operation needs and merges earlier saved lines in the background. Log saves and the crash-file
 * delete in clear run on one single-thread executor, so they run in the order they are submitted.
 * The crash handler writes its file on the crashing thread itself.
 */
package io.torvoza.app.diagnostics

import android.content.Context
import android.os.Process
import android.util.Log
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.Executors

object DiagnosticLogStore {
    private const val MAX_ENTRIES = 200
    private const val FILE_NAME = "torvoza-diagnostics.log"
    private const val CRASH_FILE_NAME = "torvoza-last-crash.log"

    /**
     * Stays null until initialize runs; while it is null, file work is skipped and
     * consumeCrashReport returns null.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var crashHandlerInstalled = false

    private val entries = Collections.synchronizedList(mutableListOf<String>())
    private val format = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
    /**
     * There is only one thread, so queued file tasks run in order, and it is a daemon thread, so
     * it does not keep the JVM alive.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "torvoza-diagnostics").apply { isDaemon = true }
    }

    fun initialize(context: Context) {
        appContext = context.applicationContext
        ioExecutor.execute {
            val persisted = runCatching {
                appContext?.openFileInput(FILE_NAME)
                    ?.bufferedReader()
                    ?.use { reader -> reader.readLines() }
                    .orEmpty()
            }.getOrDefault(emptyList())
            // Persisted lines come first, followed by anything recorded before loading finished.
            synchronized(entries) {
                val current = entries.toList()
                entries.clear()
                // Example: 150 saved lines plus 60 recorded early gives 210 lines, and takeLast
                // keeps the newest 200.
                entries += (persisted + current).takeLast(MAX_ENTRIES)
            }
        }
    }

    @Synchronized
    fun installCrashHandler(buildIdentity: String) {
        // This guard turns repeated calls into no-ops, so the handler never wraps itself as its
        // own previous handler.
        if (crashHandlerInstalled) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Write the crash report, then hand over to the previous handler or kill the process.
            val context = appContext
            if (context != null) {
                // Errors while formatting or writing are swallowed, so the previous handler or
                // process kill still happens.
                runCatching {
                    val report = CrashReportFormatter.format(
                        threadName = thread.name,
                        error = error,
                        buildIdentity = buildIdentity,
                    )
                    context.openFileOutput(CRASH_FILE_NAME, Context.MODE_PRIVATE).bufferedWriter().use {
                        it.write(report)
                    }
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                Process.killProcess(Process.myPid())
            }
        }
        crashHandlerInstalled = true
    }

    fun consumeCrashReport(): String? {
        val context = appContext ?: return null
        val report = runCatching {
            context.openFileInput(CRASH_FILE_NAME).bufferedReader().use { it.readText() }
        }.getOrNull()?.takeIf(String::isNotBlank) ?: return null
        // The file is deleted after reading, so a later call does not return the same crash again;
        // a failed delete is ignored.
        runCatching { context.deleteFile(CRASH_FILE_NAME) }
        val summary = CrashReportFormatter.summary(report)
        // Stores the whole report as one log entry by joining its lines with " | ", cut to 4,000
        // chars.
        record("PREVIOUS_CRASH", report.lineSequence().joinToString(" | ").take(4_000))
        return summary
    }

    fun record(event: String, detail: String = "") {
        val line = buildString {
            append(format.format(Instant.now()))
            append(' ')
            append(event)
            if (detail.isNotBlank()) {
                append(' ')
                append(detail)
            }
        }
        synchronized(entries) {
            entries += line
            // Drops the oldest entries once there are more than the cap.
            while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        }
        Log.d("TorvoZa", line)
        // Every record queues a full rewrite of the log file.
        persistAsync()
    }

    fun snapshot(): List<String> = synchronized(entries) { entries.toList() }

    fun clear() {
        synchronized(entries) { entries.clear() }
        persistAsync()
        ioExecutor.execute { appContext?.deleteFile(CRASH_FILE_NAME) }
    }

    private fun persistAsync() {
        ioExecutor.execute {
            val context = appContext ?: return@execute
            // The snapshot is taken when the task runs, not when it is queued, so it holds all
            // entries present at that moment.
            val content = snapshot().joinToString(separator = "\n")
            runCatching {
                context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE).bufferedWriter().use { writer ->
                    writer.write(content)
                }
            }
        }
    }

}
