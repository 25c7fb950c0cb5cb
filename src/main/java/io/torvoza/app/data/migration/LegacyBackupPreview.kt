/*
 * Summarises a backup as counts only, holding no wordbook or word content itself.
 */
package io.torvoza.app.data.migration

data class LegacyBackupPreview(
    val schemaVersion: Int,
    val wordbooks: Int,
    val words: Int,
    val wrongRecords: Int,
    val skippedWrongRecords: Int,
    val settingsFields: Int,
    val ignoredSections: List<String>,
)
