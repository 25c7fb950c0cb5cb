/*
 * Marks a word's wrong-answer state as resolved with reason CORRECTED and pushes its next review
 * to tomorrow's ISO date.
 */
package io.torvoza.app.data.repository

import java.time.LocalDate

suspend fun TorvoZaRepository.resolveWrongTransaction(
    wordbookId: String,
    wordId: Int,
) {
    val current = dao.wrongState(wordbookId, wordId)
    if (current != null) {
        dao.upsertWrongState(
            current.copy(
                resolved = true,
                resolutionReason = "CORRECTED",
                resolvedAt = System.currentTimeMillis(),
            )
        )
    }
    // This postponement runs even when the word has no wrong state.
    val tomorrow = LocalDate.now().plusDays(1).toString()
    dao.postponeReviewUntil(wordbookId, wordId, tomorrow)
}
