/*
 * Companion reply text; the action defaults to NONE and its label to null.
 */
package io.torvoza.app.domain.companion

data class AiCompanionReply(
    val title: String,
    val message: String,
    val action: AiCompanionAction = AiCompanionAction.NONE,
    val actionLabel: String? = null
)
