/*
 * Builds a size-bounded plain-text crash report from a throwable and its cause chain, and reads a
 * one-line summary back out of such a report. format writes the time, thread and build header,
 * then one cause[index] line per cause, with that cause's app-package frames indented beneath it.
 * summary looks for the cause[0] line that format writes, so both methods must keep that prefix.
 */
package io.torvoza.app.diagnostics

import java.time.Instant

object CrashReportFormatter {
    private const val MAX_CAUSES = 4
    private const val MAX_FRAMES_PER_CAUSE = 12
    private const val MAX_REPORT_CHARS = 12_000

    fun format(
        threadName: String,
        error: Throwable,
        buildIdentity: String,
        occurredAt: Instant = Instant.now(),
    ): String = buildString {
        appendLine("occurredAt=$occurredAt")
        appendLine("thread=${threadName.take(160)}")
        appendLine("build=${buildIdentity.take(1000)}")
        // Walks error, then error.cause, and so on until a null cause; at most four causes are
        // written, so a six-deep chain stops after cause[3].
        generateSequence(error) { it.cause }
            .take(MAX_CAUSES)
            .forEachIndexed { index, cause ->
                append("cause[$index]=${cause.javaClass.name}")
                cause.message?.takeIf(String::isNotBlank)?.let { append(": ${it.take(1000)}") }
                appendLine()
                // Only frames from the app's own packages are kept.
                cause.stackTrace
                    .asSequence()
                    .filter { it.className.startsWith("io.torvoza.app") }
                    .take(MAX_FRAMES_PER_CAUSE)
                    .forEach { appendLine("  at $it") }
            }
    }.take(MAX_REPORT_CHARS)

    /**
     * Returns the first cause's class and message, cut to 240 chars, or a fixed fallback text when
     * the report has no cause[0] line.
     */
    fun summary(report: String): String =
        report.lineSequence()
            .firstOrNull { it.startsWith("cause[0]=") }
            ?.removePrefix("cause[0]=")
            ?.take(240)
            ?: "未知异常"
}
