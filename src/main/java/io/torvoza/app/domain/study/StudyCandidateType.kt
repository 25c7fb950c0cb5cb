/*
 * StudySelectionPolicy produces only REVIEW and NEW; questions default to NEW.
 */
package io.torvoza.app.domain.study

enum class StudyCandidateType {
    NEW,
    REVIEW,
    RETRY,
    FREE,
}
