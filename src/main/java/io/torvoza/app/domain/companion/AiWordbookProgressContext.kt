/*
 * Immutable snapshot of one wordbook's word, learned, due and unresolved-wrong counts, plus two
 * boolean flags.
 */
package io.torvoza.app.domain.companion

data class AiWordbookProgressContext(
    val name: String,
    val wordCount: Int,
    val learnedCount: Int,
    val dueCount: Int,
    val unresolvedWrong: Int,
    val current: Boolean,
    val taskEnabled: Boolean,
)
