/*
 * Update check outcome: available release info, already up to date, or a failure message.
 */
package io.torvoza.app.update

sealed interface UpdateCheckResult {
    data class Available(val info: AppUpdateInfo) : UpdateCheckResult
    data object Current : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}
