/*
 * Immutable session snapshot with an ordered card list, an index, dates and tally counters; every
 * counter defaults to zero, and changes need copy().
 */
package io.torvoza.app.data.repository

data class ActiveStudySession(
    val sessionId: String,
    val source: String,
    val wordbookId: String,
    val targetDate: String?,
    val localDate: String,
    val index: Int,
    val cards: List<ActiveStudySessionCard>,
    val answers: Int = 0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val newWords: Int = 0,
    val reviews: Int = 0,
    val retries: Int = 0,
    val free: Int = 0,
)
