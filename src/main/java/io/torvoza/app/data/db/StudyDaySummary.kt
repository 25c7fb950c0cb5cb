/*
 * Holds one day's answer tallies, keyed by a local date string.
 */
package io.torvoza.app.data.db

data class StudyDaySummary(
    val localDate: String,
    val answers: Int,
    val newAnswers: Int,
    val reviewAnswers: Int,
    val retryAnswers: Int,
    val correct: Int,
    val wrong: Int,
) {
    /**
     * Integer percent, rounded down, and 0 when there are no answers: 2 correct of 3 gives 66.
     */
    val accuracy: Int
        get() = if (answers == 0) 0 else (correct * 100 / answers)
}
