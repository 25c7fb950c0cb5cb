/*
 * Keys a wrong count and first/last times by wordbook and word id, with optional resolution
 * details.
 */
package io.torvoza.app.data.db

data class WrongStateEntity(
    val wordbookId: String,
    val wordId: Int,
    val wrongCount: Int,
    val firstWrongAt: Long,
    val lastWrongAt: Long,
    val resolved: Boolean,
    val resolutionReason: String? = null,
    val resolvedAt: Long? = null,
)
