package io.torvoza.app.data.repository

import io.torvoza.app.data.model.StudyCounts
import io.torvoza.app.data.model.StudyDaySummary

/**
 * Bundles totals with per-day summaries; equality compares both, including the day list's order.
 */
data class StatisticsSnapshot(
    val counts: StudyCounts,
    val days: List<StudyDaySummary>,
)
