/*
 * Pairs a word id with a card type kept as a plain string.
 */
package io.torvoza.app.data.repository

data class ActiveStudySessionCard(
    val wordId: Int,
    val type: String,
)
