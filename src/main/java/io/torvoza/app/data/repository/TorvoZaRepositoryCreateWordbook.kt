/*
 * Creates a user wordbook from the normalized, trimmed name, rejecting blank names, under a random
 * "user-" prefixed id that it returns.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordbookEntity

import java.util.UUID

internal suspend fun TorvoZaRepository.createWordbook(name: String): String {
    val trimmed = name.normalize().trim()
    require(trimmed.isNotEmpty()) { "词书名称不能为空" }
    val id = "user-${UUID.randomUUID()}"
    dao.insertWordbook(
        WordbookEntity(
            id = id,
            name = trimmed,
            builtIn = false,
            createdAt = System.currentTimeMillis()
        )
    )
    return id
}
