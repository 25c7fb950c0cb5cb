package io.torvoza.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
class UiMainScratchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitText(text: String, substring: Boolean = false) {
        rule.waitUntil(15_000) {
            runCatching { rule.onAllNodes(androidx.compose.ui.test.hasScrollAction()).onLast().performScrollToNode(hasText(text, substring = substring)) }
            rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun dump(tag: String) {
        rule.waitForIdle()
        println("---- $tag")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[edit] " + it.text) } ?: emptyList()) +
            node.children.flatMap(::texts)

    private fun click(text: String) {
        waitText(text)
        runCatching { rule.onAllNodesWithText(text).onFirst().performScrollTo() }
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun lazyClick(text: String, last: Boolean = false) {
        runCatching { rule.onAllNodes(androidx.compose.ui.test.hasScrollAction()).onLast().performScrollToNode(hasText(text)) }
        rule.waitForIdle()
        val nodes = rule.onAllNodesWithText(text)
        val node = if (last) nodes.onLast() else nodes.onFirst()
        runCatching { node.performScrollTo() }
        rule.waitForIdle()
        node.performClick()
        rule.waitForIdle()
    }

    @Test
    fun everything() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.openFileOutput("torvoza-last-crash.log", Context.MODE_PRIVATE).bufferedWriter().use { it.write("java.lang.IllegalStateException: boom\n at x.y(Z.kt:1)") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("开始学习")
        dump("home")
        // previous crash
        waitText("知道了")
        click("知道了")
        dump("after crash dismiss")

        // wordbooks
        click("词书")
        waitText("我的词书")
        dump("wordbooks")
        click("新建词书")
        rule.onNode(hasSetTextAction()).performTextInput("测试词书")
        click("创建")
        waitText("测试词书")
        click("新建词书")
        rule.onNode(hasSetTextAction()).performTextInput("第二本")
        click("创建")
        waitText("第二本")
        dump("after create")
        // rename first user book
        lazyClick("重命名")
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).performTextReplacement("测试词书改")
        click("保存")
        waitText("测试词书改", substring = true)
        dump("after rename")
        // add word
        lazyClick("添加单词", true)
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("zebra")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("斑马")
        click("添加")
        waitText("已添加 zebra")
        click("关闭")
        // task toggle
        lazyClick("关闭任务", true)
        waitText("开启任务")
        // switch
        lazyClick("切换", true)
        waitText("（当前）", substring = true)
        dump("after switch/task")
        // archive then restore the other user book
        rule.onAllNodesWithText("归档").fetchSemanticsNodes().forEach { println("归档 bounds " + it.boundsInRoot + " root=" + it.layoutInfo.coordinates.let { c -> c.size }) }
        rule.onAllNodes(androidx.compose.ui.test.hasScrollAction()).fetchSemanticsNodes().forEach { println("scrollable " + it.boundsInRoot + " " + it.config) }
        lazyClick("归档", true)
        rule.onAllNodesWithText("归档").fetchSemanticsNodes().forEach { println("归档 bounds after " + it.boundsInRoot) }
        Thread.sleep(1500)
        dump("just after archive click")
        runCatching { rule.onAllNodes(androidx.compose.ui.test.hasScrollAction()).onLast().performScrollToIndex(4) }
        dump("scrolled to end")
        waitText("恢复")
        dump("after archive")
        lazyClick("恢复", true)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("（已归档）", substring = true).fetchSemanticsNodes().isEmpty() }
        // delete (non-current user book)
        lazyClick("删除")
        dump("delete dialog")
        click("确认删除")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("测试词书改", substring = true).fetchSemanticsNodes().isEmpty() }
        dump("after delete")

        // import through the picker
        val file = File(context.cacheDir, "words.csv").apply { writeText("word,meaning\napple,苹果\nbanana,香蕉\n") }
        click("导入文件")
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            println("picker intent: ${started.intent} request=${started.requestCode}")
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitText("导入并使用")
        dump("import preview")
        click("导入并使用")
        waitText("已导入并切换到《words》")
        dump("after import")
        click("关闭")

        // study from the wordbook row of "words" (current)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("开始学习")
        waitText("退出学习")
        rule.waitUntil(15_000) { rule.onAllNodesWithText(" / ", substring = true).fetchSemanticsNodes().isNotEmpty() || rule.onAllNodesWithText("本组完成").fetchSemanticsNodes().isNotEmpty() }
        dump("study start")
        repeat(6) { round ->
            val nodes = rule.onAllNodesWithText("本组完成").fetchSemanticsNodes()
            if (nodes.isNotEmpty()) return@repeat
            if (rule.onAllNodesWithText("苹果").fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithText("提交拼写").fetchSemanticsNodes().isEmpty() && rule.onAllNodesWithText("继续").fetchSemanticsNodes().isEmpty()) {
                // choose the WRONG answer on purpose for first round
                val word = if (rule.onAllNodesWithText("apple").fetchSemanticsNodes().isNotEmpty()) "apple" else "banana"
                val wrong = if (word == "apple") "香蕉" else "苹果"
                val right = if (word == "apple") "苹果" else "香蕉"
                rule.onNodeWithText(if (round == 0) wrong else right).performClick()
                rule.waitForIdle()
                dump("after answer $round")
                if (rule.onAllNodesWithText("提交拼写").fetchSemanticsNodes().isNotEmpty()) {
                    rule.onNode(hasSetTextAction()).performTextInput("wrongspell")
                    click("提交拼写")
                    waitText("拼写不对，再试一次")
                    dump("spelling wrong")
                }
            }
            if (rule.onAllNodesWithText("提交拼写").fetchSemanticsNodes().isNotEmpty()) {
                val word = if (rule.onAllNodesWithText("apple").fetchSemanticsNodes().isNotEmpty()) "apple" else "banana"
                rule.onNode(hasSetTextAction()).performTextReplacement(word)
                // replace
                rule.onNode(hasSetTextAction()).let { }
                click("提交拼写")
                dump("after spelling")
            }
            if (rule.onAllNodesWithText("继续").fetchSemanticsNodes().isNotEmpty()) {
                click("继续")
                rule.waitUntil(15_000) { rule.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
                dump("after continue $round")
            }
        }
        waitText("本组完成")
        dump("summary")
        click("完成")
        Thread.sleep(3000)
        dump("after 完成")
        waitText("开始学习")
        dump("home after study")
        click("只复习")
        waitText("退出学习")
        dump("review only")
        click("退出学习")
        waitText("开始学习")
        click("只学新词")
        waitText("退出学习")
        dump("new only")
        click("退出学习")
        waitText("开始学习")
        click("开始学习")
        waitText("退出学习")
        dump("daily")
        click("退出学习")
        waitText("开始学习")

        // low energy
        click("低能量模式")
        waitText("专注卡")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
        dump("low energy")
        repeat(5) {
            if (rule.onAllNodesWithText("再来一组").fetchSemanticsNodes().isEmpty()) {
                rule.onAllNodesWithText("苹果").onFirst().performClick()
                rule.waitForIdle()
                dump("low energy answered")
                click("下一张")
                rule.waitUntil(15_000) { rule.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
            }
        }
        dump("low energy done")
        click("再来一组")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
        dump("low energy again")
        click("结束")
        waitText("开始学习")
        click("统计")
        dump("statistics")
        io.torvoza.app.diagnostics.DiagnosticLogStore.snapshot().filter { "ANSWER" in it || "ERROR" in it || "SESSION" in it || "CONTINUE" in it || "PROGRESS" in it }.forEach { println("LOG " + it) }
        scenario.close()
    }
}
