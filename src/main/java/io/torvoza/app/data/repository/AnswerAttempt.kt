/*
 * Records one answered card: its word entity, study candidate type, correctness, mode string,
 * answer time and local date, identified by attemptId.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.domain.study.StudyCandidateType

data class AnswerAttempt(
    val attemptId: String,
    val word: WordEntity,
    val candidateType: StudyCandidateType,
    val correct: Boolean,
    val mode: String,
    val answeredAt: Long,
    val localDate: String,
)
