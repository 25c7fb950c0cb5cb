/*
 * Records a word's review progress in one wordbook: level, interval, due date, answer counts and
 * last review.
 */
package io.torvoza.app.data.db

data class ReviewStateEntity(
    val wordbookId: String,
    val wordId: Int,
    val level: Int,
    val intervalDays: Int,
    val dueDate: String,
    val correctCount: Int,
    val wrongCount: Int,
    val lastAnsweredAt: Long,
    val lastReviewLocalDate: String?,
)
