/*
 * Replaces all stored data with the backup's wordbooks, words, study events, review states and
 * wrong states.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.backup.NativeBackup

suspend fun TorvoZaRepository.restoreBackup(backup: NativeBackup) {
    // Tables are cleared from the states down to wordbooks and refilled in the reverse order.
    dao.clearWrongStates()
    dao.clearReviewStates()
    dao.clearStudyEvents()
    dao.clearWords()
    dao.clearWordbooks()
    backup.wordbooks.forEach { dao.insertWordbook(it) }
    dao.insertWords(backup.words)
    dao.insertStudyEvents(backup.studyEvents)
    dao.insertReviewStates(backup.reviewStates)
    dao.insertWrongStates(backup.wrongStates)
}
