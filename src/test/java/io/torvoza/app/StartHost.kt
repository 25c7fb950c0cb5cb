package io.torvoza.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part of a start: Robolectric creates TorvoZaApplication and launches MainActivity, as a
 * device would; this prints the texts the first screen then shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartHost : AppTest() {
    @Test
    fun start() {
        var shown = screenTexts()
        // The first screen fills in from background loads; wait until what it shows stops changing.
        for (round in 0 until 40) {
            Thread.sleep(250)
            val now = screenTexts()
            if (round > 4 && now == shown && now.isNotEmpty()) break
            shown = now
        }
        shown.forEach(::println)
    }
}
