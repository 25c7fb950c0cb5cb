/*
 * Sends one non-streaming chat completion request over HTTPS and returns the text content of the
 * first choice in the reply. The work runs on the IO dispatcher. The connection is configured,
 * sent a JSON body holding the model, a fixed temperature and a system message followed by a user
 * message, then read. It is disconnected in the finally block whether or not an exception is
 * thrown.
 */
package io.torvoza.app.domain.companion

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HttpsAiChatTransport : AiChatTransport {
    override suspend fun complete(
        configuration: AiRemoteConfiguration,
        systemPrompt: String,
        userPrompt: String,
    ): String = withContext(Dispatchers.IO) {
        // The URL built from the base URL must use https, otherwise the cast to HttpsURLConnection
        // throws before any request is made.
        val connection = (URL(chatCompletionsEndpoint(configuration.baseUrl)).openConnection() as HttpsURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 45_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${configuration.apiKey}")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JSONObject()
                .put("model", configuration.model)
                .put("stream", false)
                .put("temperature", 0.35)
                .put(
                    "messages",
                    JSONArray()
                        .put(JSONObject().put("role", "system").put("content", systemPrompt))
                        .put(JSONObject().put("role", "user").put("content", userPrompt)),
                )
                .toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Reading responseCode sends the request and waits for the reply. The status then
            // decides whether the body comes from the normal stream or the error stream.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null when the server sent no body, in which case text becomes
            // empty.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // The error body may not be JSON or may lack error.message, so parsing is wrapped.
                // For example, a 401 reply with message "bad key" throws "AI 请求失败（HTTP 401）：bad
                // key", and a blank message drops the colon part.
                val upstreamMessage = runCatching {
                    JSONObject(text).optJSONObject("error")?.optString("message")
                }.getOrNull().orEmpty().take(180)
                error("AI 请求失败（HTTP $status）${if (upstreamMessage.isBlank()) "" else "：$upstreamMessage"}")
            }
            // A missing choices array, empty choices or missing message content throws a
            // JSONException here rather than returning an empty string.
            val json = JSONObject(text)
            json.getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
        } finally {
            connection.disconnect()
        }
    }
}
