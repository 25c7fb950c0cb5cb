/*
 * Converts a NativeBackup to and from JSON text and checks the data on the way back in. encode
 * builds the payload from the settings and the five entity lists through payloadJson and the
 * toJson extensions. It then wraps the payload with a schema tag, a version and a SHA-256 of the
 * payload's compact text. decode accepts version 2 with that integrity block, or version 1 whose
 * fields sit at the root, and rebuilds each entity field by field. It then rejects inconsistent
 * data and repairs the selected wordbook; preview reduces a decoded backup to counts.
 */
package io.torvoza.app.data.backup

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.settings.TorvoZaSettings
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object NativeBackupCodec {
    /**
     * encode always writes this version; decode also accepts LEGACY_SCHEMA_VERSION, which carries
     * no integrity block.
     */
    const val SCHEMA_VERSION = 2
    private const val LEGACY_SCHEMA_VERSION = 1

    /**
     * The output is indented by 2, but the hash covers payload.toString(), the compact form, so
     * whitespace in the file does not affect verification.
     */
    fun encode(backup: NativeBackup): String {
        val payload = payloadJson(backup)
        return JSONObject()
            .put("schema", "torvoza-native-backup")
            .put("schemaVersion", SCHEMA_VERSION)
            .put(
                "integrity",
                JSONObject()
                    .put("algorithm", "SHA-256")
                    .put("payloadSha256", sha256(payload.toString())),
            )
            .put("payload", payload)
            .toString(2)
    }

    /**
     * Each key written here must match the key decode reads. Adding a settings or entity field
     * therefore needs both sides. The pronunciation floats are widened to Double because the JSON
     * holds doubles, and decode narrows them back with toFloat.
     */
    private fun payloadJson(backup: NativeBackup): JSONObject = JSONObject()
        .put("exportedAt", backup.exportedAt)
        .put(
            "settings",
            JSONObject()
                .put("dailyNewTarget", backup.settings.dailyNewTarget)
                .put("dailyReviewTarget", backup.settings.dailyReviewTarget)
                .put("autoplayPronunciation", backup.settings.autoplayPronunciation)
                .put("reminderEnabled", backup.settings.reminderEnabled)
                .put("reminderTime", backup.settings.reminderTime)
                .put("wordbookId", backup.settings.wordbookId)
                .put("pronunciationRate", backup.settings.pronunciationRate.toDouble())
                .put("pronunciationPitch", backup.settings.pronunciationPitch.toDouble())
                .put("themeMode", backup.settings.themeMode),
        )
        .put("wordbooks", JSONArray().apply { backup.wordbooks.forEach { put(it.toJson()) } })
        .put("words", JSONArray().apply { backup.words.forEach { put(it.toJson()) } })
        .put("studyEvents", JSONArray().apply { backup.studyEvents.forEach { put(it.toJson()) } })
        .put("reviewStates", JSONArray().apply { backup.reviewStates.forEach { put(it.toJson()) } })
        .put("wrongStates", JSONArray().apply { backup.wrongStates.forEach { put(it.toJson()) } })

    /**
     * Failures surface as IllegalArgumentException from require, or as JSONException when a
     * required key is missing or has the wrong type, as with getString or getInt.
     */
    fun decode(raw: String): NativeBackup {
        val root = JSONObject(raw)
        require(root.optString("schema") == "torvoza-native-backup") { "不是 TorvoZa Native 备份" }
        // optInt yields 0 for a missing version, which the next check rejects.
        val schemaVersion = root.optInt("schemaVersion")
        require(schemaVersion == LEGACY_SCHEMA_VERSION || schemaVersion == SCHEMA_VERSION) { "不支持的备份版本" }
        val payload = when (schemaVersion) {
            SCHEMA_VERSION -> root.getJSONObject("payload").also { payload ->
                val integrity = root.getJSONObject("integrity")
                require(integrity.optString("algorithm") == "SHA-256") { "不支持的备份校验算法" }
                // Uppercased because sha256 emits uppercase hex, so a lowercase digest in the file
                // still matches.
                val expected = integrity.optString("payloadSha256").uppercase()
                // 64 characters is the 32-byte SHA-256 digest at two hex digits per byte.
                require(expected.matches(Regex("[0-9A-F]{64}"))) { "备份完整性校验值无效" }
                // The hash is recomputed over the parsed payload serialized again. The check
                // passes only if that text equals what encode hashed, including key order and
                // number formatting.
                val actual = sha256(payload.toString())
                // Compares the ASCII bytes of the two hex strings with MessageDigest.isEqual.
                require(MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))) {
                    "备份完整性校验失败，文件可能不完整或已被修改"
                }
            }
            // Version 1 files keep settings and lists directly on the root object and skip
            // verification.
            LEGACY_SCHEMA_VERSION -> root
            else -> error("不支持的备份版本")
        }

        val settingsJson = payload.getJSONObject("settings")
        val wordbooks = buildList {
            val array = payload.getJSONArray("wordbooks")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // The optional flags default so that older files without them still load: builtIn
                // false, archived false, taskEnabled true, createdAt 0.
                add(
                    WordbookEntity(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        builtIn = item.optBoolean("builtIn", false),
                        archived = item.optBoolean("archived", false),
                        taskEnabled = item.optBoolean("taskEnabled", true),
                        createdAt = item.optLong("createdAt", 0),
                    ),
                )
            }
        }
        val words = buildList {
            val array = payload.getJSONArray("words")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    WordEntity(
                        wordbookId = item.getString("wordbookId"),
                        wordId = item.getInt("wordId"),
                        spelling = item.getString("spelling"),
                        phonetic = item.nullableString("phonetic"),
                        meaning = item.getString("meaning"),
                        example = item.nullableString("example"),
                    ),
                )
            }
        }
        val studyEvents = buildList {
            val array = payload.getJSONArray("studyEvents")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // Only attemptId is checked for duplicates below; eventId values may repeat.
                add(
                    StudyEventEntity(
                        eventId = item.getLong("eventId"),
                        attemptId = item.getString("attemptId"),
                        wordbookId = item.getString("wordbookId"),
                        wordId = item.getInt("wordId"),
                        answeredAt = item.getLong("answeredAt"),
                        isCorrect = item.getBoolean("isCorrect"),
                        isNew = item.getBoolean("isNew"),
                        mode = item.getString("mode"),
                    ),
                )
            }
        }
        val reviewStates = buildList {
            val array = payload.getJSONArray("reviewStates")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    ReviewStateEntity(
                        wordbookId = item.getString("wordbookId"),
                        wordId = item.getInt("wordId"),
                        level = item.getInt("level"),
                        intervalDays = item.getInt("intervalDays"),
                        dueDate = item.getString("dueDate"),
                        correctCount = item.getInt("correctCount"),
                        wrongCount = item.getInt("wrongCount"),
                        lastAnsweredAt = item.getLong("lastAnsweredAt"),
                        lastReviewLocalDate = item.nullableString("lastReviewLocalDate"),
                    ),
                )
            }
        }
        // Review and wrong states are not checked against the wordbook set or the word list.
        val wrongStates = buildList {
            val array = payload.getJSONArray("wrongStates")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    WrongStateEntity(
                        wordbookId = item.getString("wordbookId"),
                        wordId = item.getInt("wordId"),
                        wrongCount = item.getInt("wrongCount"),
                        firstWrongAt = item.getLong("firstWrongAt"),
                        lastWrongAt = item.getLong("lastWrongAt"),
                        resolved = item.getBoolean("resolved"),
                        resolutionReason = item.nullableString("resolutionReason"),
                        resolvedAt = item.takeIf { !it.isNull("resolvedAt") }?.optLong("resolvedAt")?.takeIf { value -> value > 0 },
                    ),
                )
            }
        }

        // The checks run only after every list has parsed, so a type error is reported before any
        // consistency error.
        val wordbookIds = wordbooks.map { it.id }.toSet()
        require(wordbooks.isNotEmpty() && wordbookIds.size == wordbooks.size) { "备份中的词书身份无效" }
        require(wordbooks.all { it.id.isNotBlank() && it.name.isNotBlank() }) { "备份包含空词书" }
        require(words.all { it.wordbookId in wordbookIds && it.spelling.isNotBlank() && it.meaning.isNotBlank() }) { "备份包含无效词条" }
        // Word identity is the pair of wordbook and wordId, so the same wordId may appear in two
        // different wordbooks.
        require(words.map { it.wordbookId to it.wordId }.toSet().size == words.size) { "备份包含重复词条 ID" }
        require(studyEvents.map { it.attemptId }.toSet().size == studyEvents.size) { "备份包含重复答题身份" }

        // The stored wordbook is kept only if it exists in this backup. Otherwise the first
        // non-archived wordbook is used, else the first. For example, with books [a archived, b]
        // and a stored "x", b is selected. A missing key reads as an empty string, which never
        // matches because ids are nonblank. first() cannot fail, since an empty list was rejected
        // above.
        val requestedWordbookId = settingsJson.optString("wordbookId").takeIf { it in wordbookIds }
            ?: (wordbooks.firstOrNull { !it.archived } ?: wordbooks.first()).id

        return NativeBackup(
            exportedAt = payload.optLong("exportedAt", 0),
            settings = TorvoZaSettings(
                dailyNewTarget = settingsJson.optInt("dailyNewTarget", 20),
                dailyReviewTarget = settingsJson.optInt("dailyReviewTarget", 10),
                autoplayPronunciation = settingsJson.optBoolean("autoplayPronunciation", false),
                reminderEnabled = settingsJson.optBoolean("reminderEnabled", false),
                reminderTime = settingsJson.optString("reminderTime", "20:00"),
                wordbookId = requestedWordbookId,
                pronunciationRate = settingsJson.optDouble("pronunciationRate", 1.0).toFloat(),
                pronunciationPitch = settingsJson.optDouble("pronunciationPitch", 1.0).toFloat(),
                themeMode = settingsJson.optString("themeMode", "system"),
            ),
            wordbooks = wordbooks,
            words = words,
            studyEvents = studyEvents,
            reviewStates = reviewStates,
            wrongStates = wrongStates,
        )
    }

    /**
     * The version is read from the raw root because NativeBackup does not carry it.
     * integrityVerified is true only for version 2, since decode has already thrown if that hash
     * did not match. Any input that decode rejects makes preview throw too.
     */
    fun preview(raw: String): BackupPreview {
        val root = JSONObject(raw)
        val schemaVersion = root.optInt("schemaVersion")
        val backup = decode(raw)
        return BackupPreview(
            exportedAt = backup.exportedAt,
            wordbooks = backup.wordbooks.size,
            words = backup.words.size,
            studyEvents = backup.studyEvents.size,
            unresolvedWrong = backup.wrongStates.count { !it.resolved },
            schemaVersion = schemaVersion,
            integrityVerified = schemaVersion == SCHEMA_VERSION,
        )
    }

    /**
     * Hashes the UTF-8 bytes and renders each byte as two uppercase hex digits, giving 64
     * characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02X".format(byte) }
}

// Maps every object element of the array, in order.
private fun <T> JSONArray.objects(transform: (JSONObject) -> T): List<T> =
    buildList {
        for (index in 0 until length()) {
            add(transform(getJSONObject(index)))
        }
    }

// Missing, null and blank values all read as null.
internal fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { value -> value.isNotBlank() }

/**
 * Field names here are the ones decode reads for WordbookEntity.
 */
private fun WordbookEntity.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("name", name)
        .put("builtIn", builtIn)
        .put("archived", archived)
        .put("taskEnabled", taskEnabled)
        .put("createdAt", createdAt)

/**
 * A null phonetic or example removes the key under org.json put semantics, and nullableString
 * reads the absence back as null.
 */
private fun WordEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("spelling", spelling)
        .put("phonetic", phonetic)
        .put("meaning", meaning)
        .put("example", example)

private fun StudyEventEntity.toJson(): JSONObject =
    JSONObject()
        .put("eventId", eventId)
        .put("attemptId", attemptId)
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("answeredAt", answeredAt)
        .put("isCorrect", isCorrect)
        .put("isNew", isNew)
        .put("mode", mode)

/**
 * A null lastReviewLocalDate leaves the key out, which decode reads back as null.
 */
private fun ReviewStateEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("level", level)
        .put("intervalDays", intervalDays)
        .put("dueDate", dueDate)
        .put("correctCount", correctCount)
        .put("wrongCount", wrongCount)
        .put("lastAnsweredAt", lastAnsweredAt)
        .put("lastReviewLocalDate", lastReviewLocalDate)

/**
 * A null resolvedAt omits the key, which decode maps back to null through its isNull check.
 */
private fun WrongStateEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("wrongCount", wrongCount)
        .put("firstWrongAt", firstWrongAt)
        .put("lastWrongAt", lastWrongAt)
        .put("resolved", resolved)
        .put("resolutionReason", resolutionReason)
        .put("resolvedAt", resolvedAt)
