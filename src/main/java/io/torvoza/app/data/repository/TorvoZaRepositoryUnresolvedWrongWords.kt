/*
 * Forwards each list of unresolved wrong words for the given settings' wordbook from the DAO flow
 * into the supplied collector.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.settings.TorvoZaSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun TorvoZaRepository.emitUnresolvedWrongWords(
    collector: FlowCollector<List<WordWithWrong>>,
    settings: TorvoZaSettings,
) {
    // emitAll keeps the caller suspended while it relays each list the DAO flow emits.
    collector.emitAll(dao.unresolvedWrongWordsFlow(settings.wordbookId))
}
