/*
 * Checks and converts a legacy TorvoZa JSON backup (schema v1 or v2) into a LegacyBackupImport, or
 * a count-only LegacyBackupPreview built from that same decode. decode checks the payload size,
 * the app marker and the schema version. It then reads settings, user wordbooks and wrong-answer
 * history from the "data" object. Wordbooks are parsed first because the wrong records for user
 * books are only kept when their entry exists in a parsed book. Broken wordbooks fail the whole
 * import with a Chinese message, while bad wrong records are only counted as skipped.
 */
package io.torvoza.app.data.migration

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object LegacyBackupCodec {
    /**
     * Size, wordbook-count and entry-count limits are checked before the matching content is
     * built.
     */
    private const val MAX_BYTES = 20 * 1024 * 1024
    private const val MAX_WORDBOOKS = 100
    private const val MAX_ENTRIES_PER_BOOK = 20_000
    const val BUILTIN_CET4 = "builtin-cet4"

    fun decode(raw: String): LegacyBackupImport {
        // Measures UTF-8 bytes rather than chars, so multi-byte text counts at its encoded size.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "旧版备份超过 20 MiB 安全限制" }
        // A leading byte-order mark is stripped because JSONObject would reject it.
        val root = JSONObject(raw.removePrefix("\uFEFF"))
        require(root.optString("app") == "torvoza") { "不是旧版 TorvoZa 备份" }
        // -1 stands for a missing or non-numeric version, so the check below rejects it.
        val schemaVersion = root.optInt("schemaVersion", -1)
        require(schemaVersion == 1 || schemaVersion == 2) { "仅支持旧版 TorvoZa 备份 v1/v2" }
        val data = root.optJSONObject("data") ?: error("旧版备份缺少 data")
        val settings = data.optJSONObject("settings")
        val pronunciation = settings?.optJSONObject("pronunciation")
        // A setting stays null when its key is absent, null or unparseable; dailyNewWords 2
        // becomes 5 and 3000 becomes 1000, and pronunciation.enabled takes precedence over the
        // flat autoPronounce flag.
        val legacySettings = LegacySettingsPatch(dailyNewTarget = settings?.optIntOrNull("dailyNewWords")
            ?.coerceIn(5, 1000),
            autoplayPronunciation = pronunciation?.optBooleanOrNull("enabled") ?: settings?.optBooleanOrNull("autoPronounce"),
            pronunciationRate = pronunciation?.optDoubleOrNull("rate")?.toFloat()?.coerceIn(0.5f, 2f),
            pronunciationPitch = pronunciation?.optDoubleOrNull("pitch")?.toFloat()?.coerceIn(0.5f, 2f),
            themeMode =
                settings?.optString("themeMode")?.takeIf { it in setOf("system", "light", "dark") })
        val registry = data.optJSONObject("wordbookRegistry")
        // Only v2 backups carry user wordbooks.
        val wordbooks =
            if (schemaVersion == 2) parseWordbooks(data.optJSONObject("userWordbooks"), registry) else emptyList()
        val customById = wordbooks.associateBy { it.sourceWordbookId }
        val wrongParse = parseWrongRecords(data.opt("wrongHistory"), customById)
        // A blank current id is treated as no active wordbook.
        val activeId =
            if (schemaVersion == 2) registry?.optString("currentWordbookId")?.takeIf { it.isNotBlank() }
            else null
        // Lists only the known sections that are present with a non-null value; their content is
        // never read.
        val ignored = listOf(
            "sessionContainer", "dailySession", "reviewSessionContainer", "reviewSession",
            "pendingReviewContainer", "dailyTasks", "reviewSchedules", "answerCommitJournal",
            "answerCommitMarkers", "learningStatistics", "learningStatisticsOutbox", "freeSessions",
            "syncOperationLog", "deviceMetadata", "deletionTombstones", "reminderSettings"
        ).filter { data.has(it) && !data.isNull(it) }
        return LegacyBackupImport(
            schemaVersion = schemaVersion,
            parseTimestamp(root.optString("exportedAt")),
            settings = legacySettings,
            activeId,
            wordbooks = wordbooks,
            wrongRecords = wrongParse.records,
            skippedWrongRecords = wrongParse.skipped,
            ignoredSections = ignored
        )
    }

    /**
     * Runs the full decode, so any backup that decode rejects makes this throw too. settingsFields
     * counts the non-null fields, so a backup that has only themeMode gives 1.
     */
    fun preview(raw: String): LegacyBackupPreview = decode(raw).let {
        LegacyBackupPreview(
            schemaVersion = it.schemaVersion,
            wordbooks = it.wordbooks.size,
            words = it.wordbooks.sumOf { book -> book.entries.size },
            wrongRecords = it.wrongRecords.size,
            skippedWrongRecords = it.skippedWrongRecords,
            settingsFields = listOf(
                it.settings.dailyNewTarget,
                it.settings.autoplayPronunciation,
                it.settings.pronunciationRate,
                it.settings.pronunciationPitch,
                it.settings.themeMode
            ).count { value -> value != null },
            ignoredSections = it.ignoredSections
        )
    }

    private fun parseWordbooks(raw: JSONObject?, registry: JSONObject?): List<LegacyWordbook> {
        if (raw == null) return emptyList()
        // Counts the object's keys, one per book.
        require(raw.length() <= MAX_WORDBOOKS) { "旧版备份包含过多词书" }
        // Items without wordbookId map under an empty key, and a repeated id keeps the last item;
        // a non-object array item throws.
        val registryById =
            registry?.optJSONArray("wordbooks")?.objects { _, item -> item.optString("wordbookId") to item }
                ?.toMap().orEmpty()
        // The result is sorted by id, so its order does not depend on JSON key order.
        return buildList {
            raw.keys().forEach { key ->
                require(key.isNotBlank() && key != BUILTIN_CET4) { "旧版用户词书身份无效" }
                val book = raw.optJSONObject(key) ?: error("旧版词书 $key 文档无效")
                // An absent wordbookId defaults to the key and passes.
                require(book.optString("wordbookId", key) == key) { "旧版词书 key 与 wordbookId 不一致" }
                val name = book.optString("name").trim()
                require(name.isNotEmpty()) { "旧版词书名称为空" }
                val entriesJson = book.optJSONArray("entries") ?: error("旧版词书《$name》缺少 entries")
                require(entriesJson.length() in 0..MAX_ENTRIES_PER_BOOK) { "旧版词书《$name》词条数量无效" }
                val words = mutableSetOf<String>()
                val ids = mutableSetOf<String>()
                val entries = entriesJson.objects { index, item ->
                    val word = item.optString("word").trim()
                    val meaning =
                        item.optString("meaning").ifBlank { item.optString("definition") }.trim()
                    require(word.isNotEmpty() && meaning.isNotEmpty()) { "旧版词书《$name》第 ${index + 1} 条为空" }
                    // Duplicates are found case-insensitively, so "Apple" after "apple" fails the
                    // whole import.
                    require(words.add(word.lowercase(Locale.ROOT))) { "旧版词书《$name》包含重复单词：$word" }
                    val sourceId =
                        item.optString("wordEntryId").ifBlank { "index:${index + 1}" }
                    require(ids.add(sourceId)) { "旧版词书《$name》包含重复词条身份" }
                    LegacyWordEntry(
                        sourceEntryId = sourceId,
                        word = word,
                        meaning = meaning,
                        phonetic = item.nullableText("phonetic"),
                        example = item.nullableText("example")
                    )
                }
                add(
                    LegacyWordbook(
                        sourceWordbookId = key,
                        name = name,
                        archived = registryById[key]?.optBoolean("archived", book.optBoolean("archived", false))
                            ?: book.optBoolean("archived", false),
                        entries = entries
                    )
                )
            }
        }.sortedBy { it.sourceWordbookId }
    }

    /**
     * skipped counts history items that were dropped rather than imported.
     */
    private data class WrongParse(val records: List<LegacyWrongRecord>, val skipped: Int)

    private fun parseWrongRecords(
        raw: Any?,
        knownBooks: Map<String, LegacyWordbook>
    ): WrongParse {
        /**
         * History may be an object holding "records" or a bare array; any other shape yields no
         * records.
         */
        val array = when (raw) {
            is JSONObject -> raw.optJSONArray("records")
            is JSONArray -> raw
            else -> null
        } ?: return WrongParse(emptyList(), 0)
        val records = mutableListOf<LegacyWrongRecord>()
        var skipped = 0
        for (index in 0 until array.length()) {
            // Non-object items and records that fail checks are counted, not thrown.
            val record = array.optJSONObject(index)?.let { parseWrongRecord(it, knownBooks) }
            if (record == null) skipped++ else records += record
        }
        return WrongParse(records, skipped)
    }

    private fun parseWrongRecord(
        item: JSONObject,
        knownBooks: Map<String, LegacyWordbook>
    ): LegacyWrongRecord? {
        // A blank wordbookId means the record belongs to the built-in book.
        val wordbookId = item.optString("wordbookId").ifBlank { BUILTIN_CET4 }
        // A positive "t" is used first, then "date" at local midnight; with neither, the record is
        // dropped.
        val timestamp =
            item.optLong("t", 0L).takeIf { it > 0L } ?: parseLocalDate(item.optString("date")) ?: return null
        if (wordbookId == BUILTIN_CET4) {
            // The numeric id comes from wordId or from the text after the last colon of
            // wordEntryId, so "cet4:42" gives 42; it must be positive.
            val wordId = item.optIntOrNull("wordId") ?: item.optString("wordEntryId").substringAfterLast(':')
                .toIntOrNull() ?: return null
            return if (wordId > 0) LegacyWrongRecord(
                wordbookId,
                null,
                wordId,
                timestamp
            ) else null
        }
        // A user-book record is only kept if its entry exists in a parsed book, so v1 records for
        // user books are always skipped.
        val entryId = item.optString("wordEntryId").takeIf { it.isNotBlank() } ?: return null
        val book = knownBooks[wordbookId] ?: return null
        if (book.entries.none { it.sourceEntryId == entryId }) return null
        return LegacyWrongRecord(wordbookId, entryId, null, timestamp)
    }

    /**
     * A missing or invalid exportedAt becomes 0.
     */
    private fun parseTimestamp(value: String): Long = runCatching { Instant.parse(value).toEpochMilli() }
        .getOrDefault(0L)

    /**
     * Uses the device's default zone, so the same date can give different millis on different
     * devices.
     */
    private fun parseLocalDate(value: String): Long? = runCatching {
        LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrNull()
}

/**
 * Blank or whitespace-only text becomes null.
 */
private fun JSONObject.nullableText(key: String): String? =
    optString(key).trim().takeIf { it.isNotEmpty() }

// optInt falls back to 0 for unparseable values, so a 0 only counts when the raw text is "0".
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key).takeIf { it != 0 || optString(key) == "0" } else null

/**
 * Strings must be exactly "true" or "false", with case mattering; numbers give null.
 */
private fun JSONObject.optBooleanOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) when (val value = opt(key)) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull()
        else -> null
    } else null

/**
 * optDouble returns NaN for unparseable text, and the finite check turns that into null.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf(Double::isFinite) else null

/**
 * getJSONObject throws on a non-object element, which aborts the caller.
 */
private inline fun <T> JSONArray.objects(transform: (Int, JSONObject) -> T): List<T> =
    buildList { for (index in 0 until length()) add(transform(index, getJSONObject(index))) }
