/*
 * Archives an existing wrong-answer record with reason MASTERED or TOO_EASY and the current time,
 * throwing unless exactly one row changes.
 */
package io.torvoza.app.data.repository

internal suspend fun TorvoZaRepository.archiveWrong(wordbookId: String, wordId: Int, reason: String) {
    require(reason == "MASTERED" || reason == "TOO_EASY")
    val changed = dao.archiveWrongState(wordbookId, wordId, reason, System.currentTimeMillis())
    check(changed == 1) { "错题状态不存在" }
}
