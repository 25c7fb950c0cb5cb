/*
 * Records one answer to one word in a wordbook; eventId defaults to 0.
 */
package io.torvoza.app.data.db

data class StudyEventEntity(
    val eventId: Long = 0,
    val attemptId: String,
    val wordbookId: String,
    val wordId: Int,
    val answeredAt: Long,
    val isCorrect: Boolean,
    val isNew: Boolean,
    val mode: String,
)
