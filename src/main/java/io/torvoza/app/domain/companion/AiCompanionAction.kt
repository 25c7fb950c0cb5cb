/*
 * Follow-up actions a companion reply can offer, with NONE meaning no action.
 */
package io.torvoza.app.domain.companion

enum class AiCompanionAction {
    START_DAILY_STUDY,
    REVIEW_WRONGS,
    SESSION_COMPLETE,
    NONE
}
