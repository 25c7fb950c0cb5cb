/*
 * Update-check screen state: check in progress, found update and message.
 */
package io.torvoza.app

import io.torvoza.app.update.AppUpdateInfo

data class UpdateUiState(
    val checking: Boolean = false,
    val info: AppUpdateInfo? = null,
    val message: String? = null,
)
