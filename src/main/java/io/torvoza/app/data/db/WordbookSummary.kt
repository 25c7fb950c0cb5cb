/*
 * Pairs a wordbook's flags with its word, learned, wrong and due counts, the last three defaulting
 * to zero.
 */
package io.torvoza.app.data.db

data class WordbookSummary(
    val id: String,
    val name: String,
    val builtIn: Boolean,
    val wordCount: Int,
    val current: Boolean,
    val archived: Boolean = false,
    val taskEnabled: Boolean = true,
    val learnedCount: Int = 0,
    val wrongCount: Int = 0,
    val dueCount: Int = 0,
)
