/*
 * Holds one word with its meaning; phonetic and example are optional and default to null when
 * omitted.
 */
package io.torvoza.app.data.repository

data class WordImportEntry(
    val word: String,
    val meaning: String,
    val phonetic: String? = null,
    val example: String? = null,
)
