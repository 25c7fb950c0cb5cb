/*
 * Reports whether an attempt was committed or a duplicate, echoing its attemptId.
 */
package io.torvoza.app.data.repository

data class AnswerCommitResult(
    val committed: Boolean,
    val duplicate: Boolean,
    val attemptId: String,
)
