package io.torvoza.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import io.torvoza.stubs.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part of a start: Robolectric creates TorvoZaApplication and launches MainActivity, as a
 * device would; this prints the texts the first screen then shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartHost {
    init {
        // The device's Android Keystore, which Robolectric lacks (stubs/).
        AndroidKeyStoreStub.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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

    private fun screenTexts(): List<String> {
        rule.waitForIdle()
        return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap(::texts)
}
