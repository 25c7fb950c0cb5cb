/*
 * Answer tallies for one time window, serialised into the tutor prompt by
 * AiStudyCountsContext.toJson.
 */
package io.torvoza.app.domain.companion

data class AiStudyCountsContext(
    val answers: Int,
    val correct: Int,
    val wrong: Int,
    val newAnswers: Int,
    val reviewAnswers: Int,
    val retryAnswers: Int,
    val activeDays: Int
)
