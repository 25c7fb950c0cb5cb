/*
 * One word entry keyed by its source id; phonetic and example may be null.
 */
package io.torvoza.app.data.migration

data class LegacyWordEntry(
    val sourceEntryId: String,
    val word: String,
    val meaning: String,
    val phonetic: String?,
    val example: String?,
)
