/*
 * Pairs a word with the kind of study slot it fills.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

data class StudyCandidate(
    val word: WordEntity,
    val type: StudyCandidateType,
)
