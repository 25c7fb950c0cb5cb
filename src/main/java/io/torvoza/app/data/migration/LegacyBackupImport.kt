/*
 * Holds everything one legacy backup yields as immutable values, plus how many wrong records were
 * skipped and which sections were ignored.
 */
package io.torvoza.app.data.migration

data class LegacyBackupImport(
    val schemaVersion: Int,
    val exportedAt: Long,
    val settings: LegacySettingsPatch,
    val currentSourceWordbookId: String?,
    val wordbooks: List<LegacyWordbook>,
    val wrongRecords: List<LegacyWrongRecord>,
    val skippedWrongRecords: Int,
    val ignoredSections: List<String>,
)
