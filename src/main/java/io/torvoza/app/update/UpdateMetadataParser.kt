/*
 * Turns metadata JSON into an AppUpdateInfo and compares it with the running app. parse throws
 * unless the record has an HTTPS apkUrl, a positive versionCode, non-blank names and a
 * 64-hex-digit SHA-256. evaluate throws on a package mismatch and reports Available only for a
 * strictly higher versionCode.
 */
package io.torvoza.app.update

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object UpdateMetadataParser {
    fun parse(raw: String): AppUpdateInfo {
        val json = Json.parseToJsonElement(raw).jsonObject
        // Missing or JSON-null fields become an empty string after trimming.
        fun text(name: String): String = json[name]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val apkUrl = text("apkUrl")
        require(apkUrl.startsWith("https://")) { "更新地址必须使用 HTTPS" }
        // A missing or non-integer versionCode becomes 0, which is rejected below. Lowercase
        // digests are uppercased so they match the hex pattern. A non-HTTPS releaseNotesUrl
        // becomes null.
        val info = AppUpdateInfo(
            versionCode = json["versionCode"]?.jsonPrimitive?.intOrNull ?: 0,
            versionName = text("versionName").ifBlank {
                // Falls back to the `version` key when `versionName` is blank.
                text("version")
            },
            packageName = text("packageName").ifBlank { text("package") },
            apkUrl = apkUrl,
            sha256 = text("sha256").uppercase(Locale.ROOT),
            releaseNotesUrl = text("releaseNotesUrl").takeIf { it.startsWith("https://") },
        )
        require(info.versionCode > 0) { "versionCode 无效" }
        require(info.versionName.isNotBlank()) { "versionName 为空" }
        require(info.packageName.isNotBlank()) { "packageName 为空" }
        require(info.sha256.matches(Regex("[0-9A-F]{64}"))) { "SHA-256 无效" }
        return info
    }

    fun evaluate(
        info: AppUpdateInfo,
        currentVersionCode: Int,
        currentPackage: String,
    ): UpdateCheckResult {
        require(info.packageName == currentPackage) { "更新包名与当前应用不一致" }
        return if (info.versionCode > currentVersionCode) UpdateCheckResult.Available(info)
        else UpdateCheckResult.Current
    }
}
