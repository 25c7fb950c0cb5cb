/*
 * Reflows a tutor reply for display by splitting repeated pattern matches onto their own lines,
 * with the surrounding text kept as separate lines.
 */
package io.torvoza.app.ui

private val inlineWordMeaning = Regex("")

/** 把模型写在同一段里的多个连续词义拆成单独的行，词义前后的正文各占一行。 */
fun formatAiTutorMessageForDisplay(raw: String): String {
    val input = raw.trim().replace("\r\n", "\n")
    val matches = inlineWordMeaning.findAll(input).toList()
    // With zero or one match, the trimmed text, with CRLF turned into LF, comes back as it is.
    if (matches.size < 2) return input

    val intro = input.substring(0, matches.first().range.first).trim().trimEnd(*charArrayOf())
    val outro = input.substring(matches.last().range.last + 1).trim().trimStart(*charArrayOf())
    val blocks = mutableListOf<String>()
    if (intro.isNotBlank()) blocks += intro
    blocks += matches.map { match ->
        val word = match.groupValues[1]
        val meaning = match.groupValues[2].trim()
        "$word  $meaning"
    }
    if (outro.isNotBlank()) blocks += outro
    return blocks.joinToString("\n")
}
