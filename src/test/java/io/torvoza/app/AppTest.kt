package io.torvoza.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.stubs.AndroidKeyStoreStub
import io.torvoza.stubs.RemoteServicesProxyStub
import kotlinx.coroutines.runBlocking
import org.junit.Rule

/**
 * Base of the tests that drive the app as a user does: Robolectric starts TorvoZaApplication and
 * MainActivity, and the helpers find, scroll to and click controls by their text.
 */
abstract class AppTest {
    init {
        AndroidKeyStoreStub.install()
        RemoteServicesProxyStub.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val app: TorvoZaApplication get() = rule.activity.application as TorvoZaApplication

    val vm: TorvoZaViewModel get() = ViewModelProvider(rule.activity)[TorvoZaViewModel::class.java]

    /** Runs [block] on the app's own repository. */
    fun <T> db(block: suspend TorvoZaRepository.() -> T): T = runBlocking { app.container.repository.block() }

    /** Waits, background work included, until [condition] holds. */
    fun until(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { rule.waitForIdle(); condition() }

    fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Waits for the notice [text] and closes it. */
    fun closeNotice(text: String, substring: Boolean = false) {
        waitText(text, substring)
        click("关闭")
    }

    /** Waits (background Room and DataStore work included) until [text] shows, scrolling to it. */
    fun waitText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
        rule.waitUntil(timeoutMillis) {
            rule.waitForIdle()
            runCatching {
                rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = substring))
            }
            rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        val node = rule.onAllNodesWithText(text, substring = substring).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    fun shows(text: String, substring: Boolean = false): Boolean {
        rule.waitForIdle()
        return rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Every text on screen, dialogs included, in order. */
    fun screenTexts(): List<String> {
        rule.waitForIdle()
        return rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap(::texts)
}
