/*
 * Persists app settings and one in-progress study session in a Preferences DataStore. The settings
 * flow maps each stored snapshot to a TorvoZaSettings and fills in defaults for absent keys. The
 * suspend setters write single groups of keys, clamping numbers and replacing unknown theme or
 * provider names with a fallback. The active study session is kept as a JSON string under its own
 * key. saveActiveStudySession writes it, activeStudySession reads it back, and
 * clearActiveStudySession or replaceSettings removes it.
 */
package io.torvoza.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * preferencesDataStore yields a single DataStore per process for this file name, so every
 * SettingsStore built with the default parameter shares it.
 */
private val Context.torvoZaDataStore: DataStore<Preferences> by preferencesDataStore(name = "torvoza_settings")

class SettingsStore(
    private val context: Context,
    private val dataStore: DataStore<Preferences> = context.torvoZaDataStore,
) {
    // Emits again whenever the DataStore changes. Opacity is clamped on read as well, so a stored
    // 0.95 shows as 0.85; rate and pitch are returned as stored.
    val settings: Flow<TorvoZaSettings> = dataStore.data.map { preferences ->
        val rate = preferences[Keys.pronunciationRate] ?: 1.0f
        val pitch = preferences[Keys.pronunciationPitch] ?: 1.0f
        // The read default is light, while the setters fall back to system for unknown values.
        val themeMode = preferences[Keys.themeMode] ?: "light"
        val customBackgroundUri = preferences[Keys.customBackgroundUri]
        val customBackgroundOpacity =
            (preferences[Keys.customBackgroundOpacity] ?: 0.28f)
                .coerceIn(0.1f, 0.85f)
        val aiRemoteEnabled = preferences[Keys.aiRemoteEnabled] ?: false
        val aiProvider = preferences[Keys.aiProvider] ?: "local"
        val aiBaseUrl = preferences[Keys.aiBaseUrl] ?: ""
        val aiModel = preferences[Keys.aiModel] ?: ""
        // Absent keys give 20 new and 10 review words a day, reminders on at 20:00, and the
        // builtin-cet4 wordbook, which equals Cet4Seed.WORD_BOOK_ID.
        TorvoZaSettings(
            dailyNewTarget = preferences[Keys.dailyNewTarget] ?: 20,
            dailyReviewTarget = preferences[Keys.dailyReviewTarget] ?: 10,
            autoplayPronunciation = preferences[Keys.autoplay] ?: false,
            reminderEnabled = preferences[Keys.reminderEnabled] ?: true,
            reminderTime = preferences[Keys.reminderTime] ?: "20:00",
            wordbookId = preferences[Keys.wordbookId] ?: "builtin-cet4",
            pronunciationRate = rate,
            pronunciationPitch = pitch,
            themeMode = themeMode,
            customBackgroundUri = customBackgroundUri,
            customBackgroundOpacity = customBackgroundOpacity,
            aiRemoteEnabled = aiRemoteEnabled,
            aiProvider = aiProvider,
            aiBaseUrl = aiBaseUrl,
            aiModel = aiModel,
        )
    }

    // Out-of-range targets are clamped, not rejected: 3 is stored as 5 and 5000 as 1000. Each
    // setter returns the Preferences snapshot after its edit.
    suspend fun setDailyNewTarget(value: Int): Preferences =
        dataStore.edit { it[Keys.dailyNewTarget] = value.coerceIn(5, 1000) }

    // Zero is allowed here, unlike the new-word target.
    suspend fun setDailyReviewTarget(value: Int): Preferences =
        dataStore.edit { it[Keys.dailyReviewTarget] = value.coerceIn(0, 1000) }

    suspend fun setAutoplay(value: Boolean): Preferences =
        dataStore.edit { it[Keys.autoplay] = value }

    // Both values are clamped to 0.5..2.0, so 2.5 is stored as 2.0.
    suspend fun setPronunciation(rate: Float, pitch: Float): Preferences =
        dataStore.edit {
            it[Keys.pronunciationRate] = rate.coerceIn(0.5f, 2.0f)
            it[Keys.pronunciationPitch] = pitch.coerceIn(0.5f, 2.0f)
        }

    // Unknown modes fall back to "system".
    suspend fun setThemeMode(value: String): Preferences =
        dataStore.edit { it[Keys.themeMode] = value.takeIf { mode -> mode in setOf("system", "light", "dark") } ?: "system" }

    // A null or blank URI clears the custom background.
    suspend fun setCustomBackgroundUri(value: String?): Preferences =
        dataStore.edit {
            if (value.isNullOrBlank()) it.remove(Keys.customBackgroundUri) else it[Keys.customBackgroundUri] = value
        }

    suspend fun setCustomBackgroundOpacity(value: Float): Preferences =
        dataStore.edit { it[Keys.customBackgroundOpacity] = value.coerceIn(0.1f, 0.85f) }

    // Unknown provider names are stored as local; baseUrl and model are only trimmed, not
    // validated.
    suspend fun setAiConfiguration(enabled: Boolean, provider: String, baseUrl: String, model: String): Preferences =
        dataStore.edit {
            it[Keys.aiRemoteEnabled] = enabled
            it[Keys.aiProvider] = provider.takeIf { value -> value in setOf("local", "deepseek", "qwen", "custom") }
                ?: "local"
            it[Keys.aiBaseUrl] = baseUrl.trim()
            it[Keys.aiModel] = model.trim()
        }

    // The time string is stored without checking its format.
    suspend fun setReminder(enabled: Boolean, time: String): Preferences =
        dataStore.edit {
            it[Keys.reminderEnabled] = enabled
            it[Keys.reminderTime] = time
        }

    // Any id is accepted; nothing here checks that it names an existing wordbook.
    suspend fun setWordbookId(value: String): Preferences =
        dataStore.edit { it[Keys.wordbookId] = value }

    // Replaces all settings at once and drops any saved study session.
    suspend fun replaceSettings(value: TorvoZaSettings): Preferences =
        dataStore.edit {
            // Applies the same clamps and fallbacks as the single setters, all in one edit, so a
            // restored settings object can't store out-of-range values.
            it[Keys.dailyNewTarget] = value.dailyNewTarget.coerceIn(5, 1000)
            it[Keys.dailyReviewTarget] = value.dailyReviewTarget.coerceIn(0, 1000)
            it[Keys.autoplay] = value.autoplayPronunciation
            it[Keys.reminderEnabled] = value.reminderEnabled
            it[Keys.reminderTime] = value.reminderTime
            it[Keys.wordbookId] = value.wordbookId
            it[Keys.pronunciationRate] = value.pronunciationRate.coerceIn(0.5f, 2.0f)
            it[Keys.pronunciationPitch] = value.pronunciationPitch.coerceIn(0.5f, 2.0f)
            it[Keys.themeMode] = value.themeMode.takeIf { mode -> mode in setOf("system", "light", "dark") } ?: "system"
            if (value.customBackgroundUri.isNullOrBlank()) it.remove(Keys.customBackgroundUri) else it[Keys.customBackgroundUri] = value.customBackgroundUri
            it[Keys.customBackgroundOpacity] = value.customBackgroundOpacity.coerceIn(0.1f, 0.85f)
            it[Keys.aiRemoteEnabled] = value.aiRemoteEnabled
            it[Keys.aiProvider] = value.aiProvider.takeIf { provider -> provider in setOf("local", "deepseek", "qwen", "custom") } ?: "local"
            it[Keys.aiBaseUrl] = value.aiBaseUrl.trim()
            it[Keys.aiModel] = value.aiModel.trim()
            it.remove(Keys.activeStudySession)
        }

    // Returns null when nothing is stored or the stored session can't be read.
    suspend fun activeStudySession(): ActiveStudySession? = runCatching {
        // Reads only the current snapshot instead of observing; a missing sessionId, source,
        // wordbookId, localDate or cards makes decodeSession throw, and runCatching turns that
        // into null.
        dataStore.data.first()[Keys.activeStudySession]?.let(::decodeSession)
    }.getOrNull()

    // Overwrites any previous session, because only one active session is kept.
    suspend fun saveActiveStudySession(session: ActiveStudySession): Preferences =
        dataStore.edit { it[Keys.activeStudySession] = encodeSession(session) }

    suspend fun clearActiveStudySession(): Preferences =
        dataStore.edit { it.remove(Keys.activeStudySession) }

    private fun encodeSession(session: ActiveStudySession): String {
        // If targetDate is null, JSONObject.put removes the key instead of writing it, so the key
        // is simply absent.
        val root = JSONObject()
            .put("sessionId", session.sessionId)
            .put("source", session.source)
            .put("wordbookId", session.wordbookId)
            .put("targetDate", session.targetDate)
            .put("localDate", session.localDate)
            .put("index", session.index)
            .put("answers", session.answers)
            .put("correct", session.correct)
            .put("wrong", session.wrong)
            .put("newWords", session.newWords)
            .put("reviews", session.reviews)
            .put("retries", session.retries)
            .put("free", session.free)
        val cards = JSONArray()
        // Each card keeps only its word id and type, in list order.
        session.cards.forEach { cards.put(JSONObject().put("wordId", it.wordId).put("type", it.type)) }
        return root.put("cards", cards).toString()
    }

    private fun decodeSession(raw: String): ActiveStudySession {
        val root = JSONObject(raw)
        val cards = root.getJSONArray("cards")
        // targetDate reads as null when the key is absent, where optString gives an empty string,
        // or when it holds the text null; a missing index or counter defaults to 0.
        return ActiveStudySession(
            sessionId = root.getString("sessionId"),
            source = root.getString("source"),
            wordbookId = root.getString("wordbookId"),
            targetDate = root.optString("targetDate").takeIf { it.isNotBlank() && it != "null" },
            localDate = root.getString("localDate"),
            index = root.optInt("index", 0),
            cards = List(cards.length()) { position ->
                val card = cards.getJSONObject(position)
                // A card missing wordId or type throws, so one bad card makes the whole session
                // unreadable.
                ActiveStudySessionCard(card.getInt("wordId"), card.getString("type"))
            },
            answers = root.optInt("answers", 0),
            correct = root.optInt("correct", 0),
            wrong = root.optInt("wrong", 0),
            newWords = root.optInt("newWords", 0),
            reviews = root.optInt("reviews", 0),
            retries = root.optInt("retries", 0),
            free = root.optInt("free", 0),
        )
    }

    // These string names are the stored keys; renaming one leaves the old value unread, and the
    // setting falls back to its default.
    private object Keys {
        val dailyNewTarget = intPreferencesKey("daily_new_target")
        val dailyReviewTarget = intPreferencesKey("daily_review_target")
        val autoplay = booleanPreferencesKey("autoplay_pronunciation")
        val reminderEnabled = booleanPreferencesKey("reminder_enabled")
        val reminderTime = stringPreferencesKey("reminder_time")
        val wordbookId = stringPreferencesKey("wordbook_id")
        val pronunciationRate = floatPreferencesKey("pronunciation_rate")
        val pronunciationPitch = floatPreferencesKey("pronunciation_pitch")
        val themeMode = stringPreferencesKey("theme_mode")
        val customBackgroundUri = stringPreferencesKey("custom_background_uri")
        val customBackgroundOpacity = floatPreferencesKey("custom_background_opacity")
        val aiRemoteEnabled = booleanPreferencesKey("ai_remote_enabled")
        val aiProvider = stringPreferencesKey("ai_provider")
        val aiBaseUrl = stringPreferencesKey("ai_base_url")
        val aiModel = stringPreferencesKey("ai_model")
        val activeStudySession = stringPreferencesKey("active_study_session")
    }
}
