/*
 * Click callback that hands its captured value to onSelect when invoked.
 */
package io.torvoza.app.ui

private class SelectTimeValue(
    private val onSelect: (Int) -> Unit,
    private val value: Int,
) : () -> Unit {

    override fun invoke() {
        onSelect(value)
    }
}
