package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

/**
 * Selects a short review session from unresolved wrong words and due reviews.
 * The start position rotates with completed progress so every word gets its turn.
 */
object LowEnergySelectionPolicy {
    fun select(
        unresolvedWrong: List<WordEntity>,
        dueReview: List<WordEntity>,
        limit: Int = 3,
        completedCount: Int = 0,
    ): List<StudyCandidate> {
        if (limit <= 0) return emptyList()
        // Wrong words come first. distinctBy keeps the first occurrence, so a word that is both
        // wrong and due appears once.
        val pool = (unresolvedWrong + dueReview).distinctBy { it.wordId }
        if (pool.isEmpty()) return emptyList()
        // floorMod keeps the start non-negative. For example, a pool of 5 with 7 completed starts
        // at index 2.
        val start = Math.floorMod(completedCount, pool.size)
        // The result holds at most pool.size words and wraps round the pool without repeating any.
        return List(limit.coerceAtMost(pool.size)) { offset ->
            StudyCandidate(
                word = pool[(start + offset) % pool.size],
                type = StudyCandidateType.REVIEW,
            )
        }
    }
}
