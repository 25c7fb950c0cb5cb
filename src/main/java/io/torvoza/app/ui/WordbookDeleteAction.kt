/*
 * Callback that writes the bound wordbook's id into deleteIdState when invoked;
 * WordbookItemContent uses it for the row's delete click.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState
import io.torvoza.app.data.db.WordbookSummary

class WordbookDeleteAction(
    private val book: WordbookSummary,
    private val deleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteIdState.value = book.id
    }
}
