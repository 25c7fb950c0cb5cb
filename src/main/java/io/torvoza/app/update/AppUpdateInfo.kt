/*
 * Holds one release's version, package, APK link, checksum and optional notes link.
 */
package io.torvoza.app.update

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val packageName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotesUrl: String?,
)
