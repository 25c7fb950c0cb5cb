/*
 * Turns the text of an imported wordbook into a name and a list of WordImportEntry values, or
 * throws IllegalArgumentException with a Chinese message naming the format and the row or entry at
 * fault. parse strips a leading byte-order mark and checks the extension. It then picks JSON when
 * the trimmed content starts with { or [, TXT when the extension is txt, and CSV otherwise. Each
 * format parser pairs every entry with a location label and hands the list to validateEntries,
 * which rejects an empty result, blank words or meanings, and duplicate words.
 */
package io.torvoza.app.data.importer

import io.torvoza.app.data.repository.WordImportEntry
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object WordbookImportParser {
    fun parse(
        text: String,
        fileName: String,
    ): ParsedWordbook {
        // The byte-order mark is removed before trimming so that the { or [ check below sees the
        // first real character.
        val content = text.removePrefix("\uFEFF").trim()

        require(content.isNotEmpty()) { "导入文件为空" }

        // Lowercased text after the last dot: "Words.CSV" gives "csv", and a name with no dot
        // gives "", which the check below accepts.
        val extension = fileName.substringAfterLast('.', "").lowercase()

        require(extension.isBlank() || extension == "csv" || extension == "json" || extension == "txt") {
            "仅支持 CSV、JSON 或 TXT"
        }

        // Content wins over extension, so a .csv or .txt file whose text starts with a bracket is
        // still parsed as JSON.
        return if (content.startsWith("{") || content.startsWith("[")) {
            parseJson(content, fileName)
        } else if (extension == "txt") {
            parseTxt(content, fileName)
        } else {
            parseCsv(content, fileName)
        }
    }

    private fun parseJson(
        text: String,
        fileName: String,
    ): ParsedWordbook {
        val root = Json.parseToJsonElement(text)
        val rootObject = root as? JsonObject
        // Uses a non-blank "name" from a top-level object, else the file name without its last
        // extension: "cet4.json" becomes "cet4", while ".json" becomes "" and falls back to the
        // default.
        val name =
            rootObject
                ?.get("name")
                ?.jsonPrimitive
                ?.contentOrNull
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: fileName.substringBeforeLast('.', fileName).ifBlank { "导入词书" }
        // A top-level array is the entry list itself; a top-level object must hold an "entries"
        // array.
        val entriesElement =
            when (root) {
                is JsonArray -> root
                else ->
                    rootObject?.get("entries") as? JsonArray
                        ?: throw IllegalArgumentException(
                            if (rootObject == null) "JSON 顶层：应为对象或数组" else "JSON entries：应为数组",
                        )
            }
        val entries =
            entriesElement.mapIndexed { index, element ->
                val entry = element as? JsonObject ?: throw IllegalArgumentException("JSON 第 ${index + 1} 个词条：应为对象")
                LocatedEntry(
                    entry =
                        WordImportEntry(
                            word = entry.string("word"),
                            meaning = entry.string("meaning"),
                            phonetic = entry.string("phonetic").takeIf { it.isNotEmpty() },
                            example = entry.string("example").takeIf { it.isNotEmpty() },
                        ),
                    location = "第 ${index + 1} 个词条",
                )
            }

        return ParsedWordbook(name, validateEntries(entries, "JSON"))
    }

    /**
     * A missing key, a JSON null or a non-primitive value yields "". That makes a missing word or
     * meaning surface later as a blank-field error rather than a parse error.
     */
    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)
            ?.contentOrNull
            ?.trim()
            .orEmpty()

    private fun parseCsv(
        text: String,
        fileName: String,
    ): ParsedWordbook {
        // Indices are taken before blank lines are dropped, so lineNumber matches the line in the
        // file.
        val rows =
            text
                .lineSequence()
                .mapIndexedNotNull { index, line ->
                    if (line.isBlank()) {
                        null
                    } else {
                        CsvRow(
                            lineNumber = index + 1,
                            fields = splitCsvLine(line, index + 1),
                        )
                    }
                }.toList()

        require(rows.isNotEmpty()) { "CSV 没有有效行" }

        val header = rows.first().fields.map { it.trim().lowercase() }
        // The first row counts as a header only if it names both word and meaning. Otherwise
        // columns are positional (0 to 3) and the first row is data.
        val hasHeader = "word" in header && "meaning" in header
        val wordIndex = if (hasHeader) header.indexOf("word") else 0
        val meaningIndex = if (hasHeader) header.indexOf("meaning") else 1
        // A header without phonetic or example gives -1 here, and getOrNull(-1) returns null, so
        // that column is simply absent.
        val phoneticIndex = if (hasHeader) header.indexOf("phonetic") else 2
        val exampleIndex = if (hasHeader) header.indexOf("example") else 3
        val dataRows = if (hasHeader) rows.drop(1) else rows

        val entries =
            dataRows.mapNotNull { row ->
                val word = row.fields.getOrNull(wordIndex)?.trim().orEmpty()
                val meaning = row.fields.getOrNull(meaningIndex)?.trim().orEmpty()

                // Rows empty in both columns are skipped silently. A row with only one of them is
                // kept so that validation reports its line.
                if (word.isEmpty() && meaning.isEmpty()) {
                    null
                } else {
                    LocatedEntry(
                        entry =
                            WordImportEntry(
                                word = word,
                                meaning = meaning,
                                phonetic = row.fields.getOrNull(phoneticIndex)?.trim()?.takeIf { it.isNotEmpty() },
                                example = row.fields.getOrNull(exampleIndex)?.trim()?.takeIf { it.isNotEmpty() },
                            ),
                        location = "第 ${row.lineNumber} 行",
                    )
                }
            }
        val name = fileName.substringBeforeLast('.', fileName).ifBlank { "导入词书" }

        return ParsedWordbook(name, validateEntries(entries, "CSV"))
    }

    private fun parseTxt(
        text: String,
        fileName: String,
    ): ParsedWordbook {
        val entries =
            text
                .lineSequence()
                .mapIndexedNotNull { index, line ->
                    if (line.isBlank()) {
                        null
                    } else {
                        val trimmed = line.trim()
                        // Tab takes precedence, so a tab-separated line may contain | inside its
                        // fields.
                        val separator =
                            when {
                                trimmed.contains('\t') -> '\t'
                                trimmed.contains('|') -> '|'
                                else -> throw IllegalArgumentException("TXT 第 ${index + 1} 行：请使用制表符或 | 分隔单词与释义")
                            }
                        // At most four fields; the last one keeps any further separators.
                        val fields = trimmed.split(separator, limit = 4).map { it.trim() }
                        LocatedEntry(
                            entry =
                                WordImportEntry(
                                    word = fields.getOrNull(0).orEmpty(),
                                    meaning = fields.getOrNull(1).orEmpty(),
                                    phonetic = fields.getOrNull(2)?.takeIf { it.isNotEmpty() },
                                    example = fields.getOrNull(3)?.takeIf { it.isNotEmpty() },
                                ),
                            location = "第 ${index + 1} 行",
                        )
                    }
                }.toList()
        val name = fileName.substringBeforeLast('.', fileName).ifBlank { "导入词书" }

        return ParsedWordbook(name, validateEntries(entries, "TXT"))
    }

    /**
     * Checks run in a fixed order: no entries, then the first blank word, then the first blank
     * meaning, then duplicates. Only the first problem found is reported.
     */
    private fun validateEntries(
        entries: List<LocatedEntry>,
        format: String,
    ): List<WordImportEntry> {
        require(entries.isNotEmpty()) { "$format 没有有效词条" }

        entries.firstOrNull { it.entry.word.isBlank() }?.let { invalid ->
            throw IllegalArgumentException("$format ${invalid.location}：英文单词为空")
        }
        entries.firstOrNull { it.entry.meaning.isBlank() }?.let { invalid ->
            throw IllegalArgumentException("$format ${invalid.location}：中文释义为空")
        }

        // Words are compared after NFKC folding and lowercasing, so "Apple" and fullwidth "ＡＰＰＬＥ"
        // count as the same word. groupBy keeps first-seen order, so the duplicate reported is the
        // one whose word occurs earliest.
        entries
            .groupBy { Normalizer.normalize(it.entry.word.trim(), Normalizer.Form.NFKC).lowercase() }
            .entries
            .firstOrNull { it.value.size > 1 }
            ?.let { duplicate ->
                val word = duplicate.value.first().entry.word
                // All locations of the duplicated word are listed, and the word is shown as first
                // written.
                val locations = duplicate.value.joinToString("、") { it.location }
                throw IllegalArgumentException("$format 重复单词“$word”：$locations")
            }

        return entries.map { it.entry }
    }

    /**
     * Splits one CSV line on commas outside quotes. Quote characters toggle quoting wherever they
     * appear, and fields are not trimmed here. Example: a,"b,""c""" gives [a, b,"c"]. The doubled
     * quotes each add one literal quote, and the final quote closes the field. Every call returns
     * at least one field.
     */
    private fun splitCsvLine(
        line: String,
        lineNumber: Int,
    ): List<String> {
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var index = 0

        while (index < line.length) {
            val character = line[index]

            when {
                // A doubled quote inside a quoted field is a literal quote.
                character == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    field.append('"')
                    index++
                }
                character == '"' -> inQuotes = !inQuotes
                character == ',' && !inQuotes -> {
                    fields.add(field.toString())
                    field.clear()
                }
                else -> field.append(character)
            }
            index++
        }

        // Each line is split on its own, so a quoted field cannot span lines; an open quote at the
        // end of the line is an error.
        require(!inQuotes) { "CSV 第 $lineNumber 行：引号未闭合" }
        // The last field has no trailing comma, so it is added here; a trailing comma therefore
        // yields an empty final field.
        fields.add(field.toString())

        return fields
    }

    private data class CsvRow(
        val lineNumber: Int,
        val fields: List<String>,
    )

    /**
     * Pairs a parsed entry with the text used to locate it in error messages.
     */
    private data class LocatedEntry(
        val entry: WordImportEntry,
        val location: String,
    )
}
