package io.torvoza.app

import io.torvoza.app.data.WordWithWrong
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission replaces the whole wrong-word list; earlier values are not merged.
 */
private class WrongWordsCollector(
    private val model: TorvoZaViewModel
) : FlowCollector<List<WordWithWrong>> {
    override suspend fun emit(value: List<WordWithWrong>) {
        model._wrongWords.value = value
    }
}
