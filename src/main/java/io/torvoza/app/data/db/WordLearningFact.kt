/*
 * Pairs a word and its wordbook name with its answer counts and last answer time.
 */
package io.torvoza.app.data.db

data class WordLearningFact(
    val wordbookId: String,
    val wordbookName: String,
    val wordId: Int,
    val spelling: String,
    val meaning: String,
    val answerCount: Int,
    val wrongCount: Int,
    val lastAnsweredAt: Long,
)
