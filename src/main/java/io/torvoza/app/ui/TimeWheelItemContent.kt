/*
 * Draws a time picker column in which each row shows one value as two digits and reports a tap
 * through onSelect. TimeWheel remembers a TimeWheelItemContent built from the values, label,
 * selection and theme colors, and LazyColumn calls it once per index to draw that row. The row
 * equal to selected gets the accent color and bold weight, and the list starts scrolled so that
 * row sits near the top.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private class TimeWheelItemContent(
    private val items: List<Int>,
    private val onSelect: (Int) -> Unit,
    private val label: String,
    private val selected: Int,
    private val visual: TorvoZaColors,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i comes from items(values.size), so it always falls within items.
        val value = items[i]
    val optionModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .clickable { onSelect(value) }
        .semantics {
            // The spoken label repeats the visible two-digit text; for example, label "Hour" and
            // value 7 give "Hour 07".
            contentDescription = "$label ${"%02d".format(value)}"
        }
    // Only the row matching selected gets an accent tint at 12% alpha; every other row has a
    // transparent background.
    val container = if (value == selected) visual.accent.copy(alpha = 0.12f) else Color.Transparent
    Surface(
        modifier = optionModifier,
        shape = RoundedCornerShape(8.dp),
        color = container,
    ) {
        Text(
            text = "%02d".format(value),
            modifier = Modifier.padding(vertical = 9.dp),
            color = if (value == selected) visual.accent else visual.text,
            fontWeight = if (value == selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
}

/** 时间滚轮：一列两位数值，点选即回调 [onSelect]。 */
@Composable
internal fun TimeWheel(label: String, values: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    val visual = LocalTorvoZaColors.current
    // selected is one of the keys, so a new selection builds a new instance and the highlight
    // follows it.
    val content = remember(values, onSelect, label, selected, visual) {
        TimeWheelItemContent(values, onSelect, label, selected, visual)
    }
    // Starts two rows above the selection so it is not pinned to the top edge; with selected at
    // index 10, the first visible row is 8. A value missing from values gives -3, which is clamped
    // to 0.
    val state = rememberLazyListState((values.indexOf(selected) - 2).coerceAtLeast(0))
    LazyColumn(Modifier.width(72.dp).height(180.dp), state) {
        // Passes the item scope along with the index, because the content object holds no scope of
        // its own.
        items(values.size) { i -> content(this, i) }
    }
}
