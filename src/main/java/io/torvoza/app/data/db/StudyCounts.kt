/*
 * Totals of study answers, where the later breakdown fields default to zero when omitted.
 */
package io.torvoza.app.data.db

data class StudyCounts(
    val answers: Int,
    val correct: Int,
    val wrong: Int,
    val newAnswers: Int,
    val reviewAnswers: Int = 0,
    val retryAnswers: Int = 0,
    val activeDays: Int = 0,
)
