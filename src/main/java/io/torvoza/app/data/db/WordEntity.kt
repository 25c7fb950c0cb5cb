/*
 * Holds one word's spelling and meaning, with optional phonetic and example text.
 */
package io.torvoza.app.data.db

data class WordEntity(
    val wordbookId: String,
    val wordId: Int,
    val spelling: String,
    val phonetic: String?,
    val meaning: String,
    val example: String?,
)
