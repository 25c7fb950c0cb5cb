/*
 * Holds a word's wrong-answer record with its wordbook name, plus why and when it was resolved.
 */
package io.torvoza.app.data.db

data class ArchivedWrongWord(
    val wordbookId: String,
    val wordbookName: String,
    val wordId: Int,
    val spelling: String,
    val meaning: String,
    val wrongCount: Int,
    val lastWrongAt: Long,
    val resolutionReason: String,
    val resolvedAt: Long,
)
