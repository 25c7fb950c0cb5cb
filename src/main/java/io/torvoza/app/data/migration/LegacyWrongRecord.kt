/*
 * Holds a source wordbook id, optional entry or built-in word ids, and a timestamp.
 */
package io.torvoza.app.data.migration

data class LegacyWrongRecord(
    val sourceWordbookId: String,
    val sourceEntryId: String?,
    val builtInWordId: Int?,
    val occurredAt: Long,
)
