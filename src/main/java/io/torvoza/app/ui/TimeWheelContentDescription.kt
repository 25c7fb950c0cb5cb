/*
 * Semantics block that sets the screen-reader description to the label plus a two-digit value.
 */
package io.torvoza.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class TimeWheelContentDescription(
    private val label: String,
    private val value: Int,
) : (SemanticsPropertyReceiver) -> Unit {

    /** 格式化当前滚轮值，供屏幕阅读器朗读「标签 + 两位数值」。 */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Values under 10 are zero-padded, so label "Minute" with value 5 reads "Minute 05".
        semantics.contentDescription = "$label ${"%02d".format(value)}"
    }
}
