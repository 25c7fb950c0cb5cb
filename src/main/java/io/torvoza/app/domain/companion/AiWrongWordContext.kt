/*
 * One missed word with its meaning and miss count; callers may omit the wordbook name.
 */
package io.torvoza.app.domain.companion

data class AiWrongWordContext(
    val word: String,
    val meaning: String,
    val wrongCount: Int,
    val wordbookName: String = "",
)
