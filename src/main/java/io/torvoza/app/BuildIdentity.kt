/*
 * Build properties exposed as getters returning fixed values, plus a one-line summary of them.
 */
package io.torvoza.app

/**
 * Fixed metadata describing this build.
 */
object BuildIdentity {
    val gitCommit: String get() = "d9d8c3c58f32933b194291a861c59115b335e942"
    val gitBranch: String get() = "main"
    val buildTimestamp: String get() = "2026-08-22T13:26:20.800570400Z"
    val versionName: String get() = "1.0.0"
    val buildType: String get() = "stable"
    val applicationId: String get() = "io.torvoza.app.nativepreview"
    val versionCode: Int get() = 15

    /**
     * Joins five properties and leaves out the timestamp and application id; the result starts
     * with version=1.0.0 code=15 type=stable.
     */
    fun asLine(): String =
        "version=$versionName code=$versionCode type=$buildType commit=$gitCommit branch=$gitBranch"
}
