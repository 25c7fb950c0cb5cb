/*
 * Holds only counts, a timestamp, a schema number and an integrity flag, never the entities
 * themselves.
 */
package io.torvoza.app.data.backup

data class BackupPreview(
    val exportedAt: Long,
    val wordbooks: Int,
    val words: Int,
    val studyEvents: Int,
    val unresolvedWrong: Int,
    val schemaVersion: Int,
    val integrityVerified: Boolean,
)
