/*
 * Decides whether a newer build of this app exists, going to the network at most once per 24 hours
 * unless forced. Inside that window, check re-evaluates the cached body. Otherwise it fetches the
 * endpoint on the IO dispatcher, reads the body through readBoundedMetadata and caches it once it
 * parses. Any thrown error, from the HTTP status to a package mismatch, comes back as Failed with
 * its message.
 */
package io.torvoza.app.update

import android.content.Context
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateChecker(
    context: Context,
    private val endpoint: String = "https://updates.example/native.json",
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Holds the last-check time and the last body that parsed.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "torvoza_update_check",
        Context.MODE_PRIVATE,
    )

    suspend fun check(
        currentVersionCode: Int,
        currentPackage: String,
        force: Boolean,
    ): UpdateCheckResult = withContext(Dispatchers.IO) {
        val lastChecked = preferences.getLong(KEY_LAST_CHECKED, 0L)
        val cached = preferences.getString(KEY_CACHED_METADATA, null)
        // Unless forced, the network is skipped when the last check was 0 to just under 24 hours
        // ago. The never-checked default of 0, or a clock set backwards, gives a difference
        // outside that range, so a fetch happens.
        if (!force && now() - lastChecked in 0 until CHECK_INTERVAL_MS) {
            return@withContext if (cached != null) {
                runCatching {
                    UpdateMetadataParser.evaluate(
                        UpdateMetadataParser.parse(cached),
                        currentVersionCode,
                        currentPackage,
                    )
                }.getOrElse { UpdateCheckResult.Failed(it.message ?: "缓存版本信息无效") }
            } else {
                UpdateCheckResult.Failed("自动检查将在稍后重试")
            }
        }
        // The time is stamped before the request, so a failed fetch also holds off unforced checks
        // for the next 24 hours.
        preferences.edit().putLong(KEY_LAST_CHECKED, now()).apply()
        runCatching {
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TorvoZa/$currentVersionCode")
            }
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalArgumentException("服务器返回 ${connection.responseCode}")
                }
                val body = connection.inputStream.bufferedReader().use { readBoundedMetadata(it) }
                val info = UpdateMetadataParser.parse(body)
                // The body is cached and the time re-stamped only after parse succeeds. This
                // happens before evaluate, so a package mismatch still leaves this body cached.
                preferences.edit()
                    .putLong(KEY_LAST_CHECKED, now())
                    .putString(KEY_CACHED_METADATA, body)
                    .apply()
                UpdateMetadataParser.evaluate(info, currentVersionCode, currentPackage)
            } finally {
                connection.disconnect()
            }
        }.getOrElse { UpdateCheckResult.Failed(it.message ?: "检查更新失败") }
    }

    private fun readBoundedMetadata(reader: Reader): String {
        val builder = StringBuilder()
        val buffer = CharArray(4096)
        while (true) {
            val count = reader.read(buffer)
            if (count < 0) return builder.toString()
            // The size is checked before appending. With 63,000 chars held and a full 4,096-char
            // read, the total of 67,096 exceeds 65,536 and the read aborts.
            if (builder.length + count > MAX_METADATA_CHARS) {
                throw IllegalArgumentException("版本信息过大")
            }
            builder.appendRange(buffer, 0, count)
        }
    }

    private companion object {
        const val KEY_LAST_CHECKED = "last_checked"
        const val KEY_CACHED_METADATA = "cached_metadata"
        const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L
        const val MAX_METADATA_CHARS = 64 * 1024
    }
}
