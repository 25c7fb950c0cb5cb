/*
 * Renames a wordbook to its normalized, trimmed title; a blank name, an unknown id or a built-in
 * wordbook throws IllegalArgumentException.
 */
package io.torvoza.app.data.repository

suspend fun TorvoZaRepository.renameWordbook(
    wordbookId: String,
    name: String,
) {
    val cleanName = normalize(name).trim()
    require(cleanName.isNotEmpty()) { "词书名称不能为空" }
    val wordbook = dao.wordbook(wordbookId)
        ?: throw IllegalArgumentException("词书不存在")
    require(!wordbook.builtIn) { "内置词书不能重命名" }
    dao.renameWordbookTitle(wordbookId, cleanName)
}
