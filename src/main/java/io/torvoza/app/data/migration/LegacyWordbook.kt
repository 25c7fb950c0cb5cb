/*
 * Pairs a wordbook's source id, name and archived flag with its list of entries.
 */
package io.torvoza.app.data.migration

data class LegacyWordbook(
    val sourceWordbookId: String,
    val name: String,
    val archived: Boolean,
    val entries: List<LegacyWordEntry>,
)
