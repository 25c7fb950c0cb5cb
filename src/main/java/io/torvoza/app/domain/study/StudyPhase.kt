/*
 * Named stages of a study session, from question to completion.
 */
package io.torvoza.app.domain.study

enum class StudyPhase {
    QUESTION,
    ANSWER_FEEDBACK_CORRECT,
    ANSWER_FEEDBACK_WRONG,
    SPELLING_CORRECTION,
    READY_TO_CONTINUE,
    LOADING_NEXT,
    SESSION_COMPLETE,
}
