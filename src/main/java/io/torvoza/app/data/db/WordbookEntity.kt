/*
 * Holds one wordbook's id, name and flags, defaulting to built-in, unarchived and task-enabled.
 */
package io.torvoza.app.data.db

data class WordbookEntity(
    val id: String,
    val name: String,
    val builtIn: Boolean = true,
    val archived: Boolean = false,
    val taskEnabled: Boolean = true,
    val createdAt: Long = 0L,
)
