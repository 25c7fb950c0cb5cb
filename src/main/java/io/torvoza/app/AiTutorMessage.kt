/*
 * One chat line with its text, flagged as from the user or not.
 */
package io.torvoza.app

data class AiTutorMessage(
    val fromUser: Boolean,
    val text: String,
)
