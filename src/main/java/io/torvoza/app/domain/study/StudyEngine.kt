package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity
import java.util.Collections
import java.util.Random
import java.util.UUID

class StudyEngine(
    private val cards: List<WordEntity>,
    private val candidateTypes: Map<Int, StudyCandidateType> = emptyMap(),
    private val distractorPool: List<WordEntity> = cards,
    val sessionId: String = UUID.randomUUID().toString(),
    initialIndex: Int = 0,
) {
    /**
     * Clamped into the card range; with no cards it stays 0 and current is null.
     */
    var index: Int = initialIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
        private set

    val total: Int get() = cards.size
    val current: WordEntity? get() = cards.getOrNull(index)

    fun question(): StudyQuestion? {
        val correct = current ?: return null
        // Up to three distinct meanings unlike the correct one, drawn from the pool in an order
        // seeded by the word id (the same word keeps its options); a smaller pool gives fewer.
        val distractors = distractorPool
            .map { it.meaning }
            .filterNot { it == correct.meaning }
            .distinct()
            .shuffled(Random(correct.wordId.toLong()))
            .take(3)
        val options = (listOf(correct.meaning) + distractors).toMutableList()
        // Seeded by the word id so the option order is stable for the same word
        Collections.shuffle(options, Random(correct.wordId.toLong()))
        val candidateType = candidateTypes[correct.wordId] ?: StudyCandidateType.NEW
        // attemptId is sessionId and index, e.g. "abc:2" for the third card.
        return StudyQuestion(
            word = correct,
            options = options,
            candidateType = candidateType,
            attemptId = "$sessionId:$index",
        )
    }

    fun advance(): Boolean {
        // At the last card this returns false and leaves index unchanged.
        if (index + 1 >= cards.size) {
            return false
        } else {
            index += 1
        }
        return true
    }
}
