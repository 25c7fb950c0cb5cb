package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

/**
 * Stable pseudo-random order for a first-time learning queue.
 *
 * Each word id is mixed with a seed hashed from the wordbook id, so the same
 * wordbook always yields the same order; ties are broken by word id.
 */
object StableNewOrder {
    fun order(words: List<WordEntity>, wordbookId: String): List<WordEntity> {
        // The seed depends only on the wordbook id, so each wordbook gets its own fixed order.
        val seed = stableTextHash(wordbookId)
        // thenBy breaks ties between equal mixed scores, so the result never depends on the input
        // order.
        return words.sortedWith(
            compareBy<WordEntity> { mixedScore(it.wordId.toLong() xor seed) }
                .thenBy { it.wordId },
        )
    }

    // 64-bit FNV-1a over the UTF-8 bytes.
    private fun stableTextHash(value: String): Long {
        var hash = 0xcbf29ce484222325uL.toLong()
        for (byte in value.encodeToByteArray()) {
            // and(0xff) reads each byte as unsigned. The Long multiply wraps on overflow, as
            // 64-bit FNV-1a expects.
            hash = (hash xor byte.toLong().and(0xff)) * 1_099_511_628_211L
        }
        return hash
    }

    // SplitMix64 finalizer.
    private fun mixedScore(value: Long): Long {
        var z = value + (0x9e3779b97f4a7c15uL.toLong())
        z = (z xor (z ushr 30)) * (0xbf58476d1ce4e5b9uL.toLong())
        z = (z xor (z ushr 27)) * (0x94d049bb133111ebuL.toLong())
        return z xor (z ushr 31)
    }
}
