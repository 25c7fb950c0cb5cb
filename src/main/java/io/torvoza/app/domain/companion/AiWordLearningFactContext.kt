/*
 * Plain immutable record of one word's meaning, wordbook, answer and wrong counts, and last-answer
 * time.
 */
package io.torvoza.app.domain.companion

data class AiWordLearningFactContext(
    val word: String,
    val meaning: String,
    val wordbookName: String,
    val answerCount: Int,
    val wrongCount: Int,
    val lastAnsweredAt: Long,
)
