/*
 * Callback that writes the bound wordbook's id into the shared deleteIdState when invoked,
 * changing no other state.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState
import io.torvoza.app.data.db.WordbookSummary

class DeleteWordbookConfirmAction(
    private val book: WordbookSummary,
    private val deleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteIdState.value = book.id
    }
}
