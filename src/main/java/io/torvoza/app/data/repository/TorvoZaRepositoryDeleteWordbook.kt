/*
 * Deletes a user wordbook with its words, review states and wrong states, throwing if it is
 * missing or built in.
 */
package io.torvoza.app.data.repository

internal suspend fun TorvoZaRepository.deleteWordbook(wordbookId: String) {
    val wordbook = requireNotNull(dao.wordbook(wordbookId)) { "词书不存在" }
    require(!wordbook.builtIn) { "内置词书不能删除" }
    dao.deleteWordsForWordbook(wordbookId)
    dao.deleteReviewStatesForWordbook(wordbookId)
    dao.deleteWrongStatesForWordbook(wordbookId)
    dao.deleteUserWordbook(wordbookId)
}
