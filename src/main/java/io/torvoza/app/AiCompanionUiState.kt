/*
 * Holds the loading flag, the last companion reply and any error text.
 */
package io.torvoza.app

import io.torvoza.app.domain.companion.AiCompanionReply

data class AiCompanionUiState(
    val loading: Boolean = false,
    val reply: AiCompanionReply? = null,
    val error: String? = null,
)
