/*
 * Builds a study list from due reviews and new words by dropping excluded ids, capping each group
 * and putting reviews first.
 */
package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

object StudySelectionPolicy {
    fun select(
        dueReview: List<WordEntity>,
        newWords: List<WordEntity>,
        reviewLimit: Int,
        newLimit: Int,
        excludedWordIds: Set<Int> = emptySet(),
    ): List<StudyCandidate> {
        // If both limits are non-positive, the result is empty; a single negative limit counts as
        // zero.
        if (reviewLimit <= 0 && newLimit <= 0) return emptyList()
        val reviewCandidates = dueReview
            .asSequence()
            .filterNot { it.wordId in excludedWordIds }
            .map { StudyCandidate(it, StudyCandidateType.REVIEW) }
            .take(reviewLimit.coerceAtLeast(0))
        val newCandidates = newWords
            .asSequence()
            .filterNot { it.wordId in excludedWordIds }
            .map { StudyCandidate(it, StudyCandidateType.NEW) }
            .take(newLimit.coerceAtLeast(0))
        // Keeps the first candidate per word, so a review entry wins over a new one
        val seen = LinkedHashSet<Int>()
        // Caps apply before de-duplication, so shared words shrink the list: with reviewLimit 2
        // and newLimit 1, the result has at most three candidates.
        return (reviewCandidates + newCandidates)
            .filter { seen.add(it.word.wordId) }
            .toList()
    }
}
