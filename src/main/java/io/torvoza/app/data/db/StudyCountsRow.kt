/*
 * Holds four integer tallies: answers, correct, wrong and new answers.
 */
package io.torvoza.app.data.db

data class StudyCountsRow(
    val answers: Int,
    val correct: Int,
    val wrong: Int,
    val newAnswers: Int,
)
