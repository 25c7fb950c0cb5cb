/*
 * Callback that writes the bound wordbook's id into addWordBookIdState when invoked, changing no
 * other state.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState
import io.torvoza.app.data.db.WordbookSummary

class WordbookAddAction(
    private val book: WordbookSummary,
    private val addWordBookIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        addWordBookIdState.value = book.id
    }
}
