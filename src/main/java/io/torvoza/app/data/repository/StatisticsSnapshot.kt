/*
 * Pairs a set of study counts with a list of per-day study summaries as one immutable value.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.StudyDaySummary

data class StatisticsSnapshot(
    val counts: StudyCounts,
    val days: List<StudyDaySummary>,
)
