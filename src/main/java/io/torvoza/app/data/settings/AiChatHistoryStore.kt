/*
 * Keeps a capped list of AI chat sessions as one JSON string in private shared preferences. Each
 * write reads the current list through sessions(), changes it and rewrites the whole string. The
 * methods are synchronized on the store instance, so these read-modify-write steps don't
 * interleave within one instance. Sessions pass through sanitized() both when saved and when
 * decoded, so the list read back stays within the id, title, message-count and text-length caps.
 */
package io.torvoza.app.data.settings

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AiChatHistoryStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Sorted newest first by updatedAt; an absent or unreadable value gives an empty list.
     */
    @Synchronized
    fun sessions(): List<StoredAiChatSession> =
        decode(preferences.getString(KEY_SESSIONS, null))
            .sortedByDescending { it.updatedAt }

    @Synchronized
    fun save(session: StoredAiChatSession) {
        val normalized = session.sanitized()
        // Sessions without any user message are not persisted.
        if (!normalized.messages.any { it.fromUser }) return
        // The saved session goes first and any older copy with the same id is dropped, so saving
        // replaces rather than duplicates; with 40 stored and a new id, the last of the 41 falls
        // off.
        val next = (listOf(normalized) + sessions().filterNot { it.id == normalized.id })
            .take(MAX_SESSIONS)
        // commit() blocks until the write finishes.
        preferences.edit().putString(KEY_SESSIONS, encode(next)).commit()
    }

    @Synchronized
    fun delete(sessionId: String) {
        val next = sessions().filterNot { it.id == sessionId }
        preferences.edit().putString(KEY_SESSIONS, encode(next)).commit()
    }

    /**
     * Keeps the last 80 messages before dropping blank ones, so a session can end with fewer than
     * 80; for example, 100 messages with 5 blanks among the last 80 keep 75.
     */
    private fun StoredAiChatSession.sanitized(): StoredAiChatSession =
        copy(
            id = id.take(MAX_ID_LENGTH),
            title = title.trim().ifBlank { DEFAULT_TITLE }.take(MAX_TITLE_LENGTH),
            messages = messages.takeLast(MAX_MESSAGES).mapNotNull { message ->
                val text = message.text.trim().take(MAX_MESSAGE_LENGTH)
                if (text.isBlank()) null else message.copy(text = text)
            }
        )

    private fun encode(sessions: List<StoredAiChatSession>): String =
        JSONArray().also { array ->
            sessions.forEach { session ->
                array.put(
                    JSONObject()
                        .put("id", session.id)
                        .put("title", session.title)
                        .put("updatedAt", session.updatedAt)
                        .put(
                            "messages",
                            JSONArray().also { messages ->
                                session.messages.forEach { message ->
                                    messages.put(
                                        JSONObject()
                                            .put("fromUser", message.fromUser)
                                            .put("text", message.text)
                                    )
                                }
                            }
                        )
                )
            }
        }.toString()

    private fun decode(raw: String?): List<StoredAiChatSession> =
        runCatching {
            // A blank or missing value, or any parse error caught by runCatching, yields an empty
            // list, and the next save then writes only the new session.
            if (raw.isNullOrBlank()) return@runCatching emptyList()
            val array = JSONArray(raw)
            buildList {
                repeat(array.length()) { index ->
                    val item = array.optJSONObject(index) ?: return@repeat
                    // Non-object entries and entries whose trimmed id is blank are skipped; a
                    // missing messages array reads as empty, and messages with blank text are
                    // dropped.
                    val id = item.optString("id").trim()
                    if (id.isBlank()) return@repeat
                    val messageArray = item.optJSONArray("messages") ?: JSONArray()
                    val messages = buildList {
                        repeat(messageArray.length()) { messageIndex ->
                            val message = messageArray.optJSONObject(messageIndex) ?: return@repeat
                            val text = message.optString("text").trim()
                            if (text.isNotBlank()) {
                                add(
                                    StoredAiChatMessage(
                                        fromUser = message.optBoolean("fromUser"),
                                        text = text
                                    )
                                )
                            }
                        }
                    }
                    // optString uses the default title only when the key is absent; a present but
                    // blank title is replaced in sanitized(). A missing updatedAt reads as 0.
                    add(
                        StoredAiChatSession(
                            id = id,
                            title = item.optString("title", DEFAULT_TITLE),
                            updatedAt = item.optLong("updatedAt"),
                            messages = messages
                        ).sanitized()
                    )
                }
            }.take(MAX_SESSIONS)
        }.getOrDefault(emptyList())

    companion object {
        private const val PREFERENCES_NAME = "torvoza_ai_chat_history"
        private const val KEY_SESSIONS = "sessions"
        private const val MAX_SESSIONS = 40
        private const val MAX_MESSAGES = 80
        private const val MAX_TITLE_LENGTH = 32
        private const val MAX_MESSAGE_LENGTH = 1_200
        private const val MAX_ID_LENGTH = 80
        private const val DEFAULT_TITLE = "学习对话"
    }
}
