/*
 * One multiple-choice prompt: a word, its meaning options, type and attempt key.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

data class StudyQuestion(
    val word: WordEntity,
    val options: List<String>,
    val candidateType: StudyCandidateType = StudyCandidateType.NEW,
    val attemptId: String = "",
)
