/*
 * Counts what a legacy import brought in per category, plus the names of ignored sections.
 */
package io.torvoza.app.data.repository

data class LegacyImportResult(
    val wordbooksImported: Int,
    val wordsImported: Int,
    val wrongStatesImported: Int,
    val settingsImported: Int,
    val ignoredSections: List<String>,
)
