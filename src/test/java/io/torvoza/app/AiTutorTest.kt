/*
 * Tests the AI tutor screen end to end through the UI, starting from a fresh install each time.
 * The first test answers a question wrongly and expects local replies naming that word and today's
 * answer count. It then checks that the chat is kept across an activity restart and can be deleted
 * from history. The second saves an API key for a preset model, gets a reply and a daily plan from
 * the remote stub, sees the service's HTTP 401 text for a refused key, and deletes the key.
 */
package io.torvoza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.torvoza.app.data.db.TorvoZaDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AI 助教: local replies from the learner's records, chat history, the remote service and its errors. */
@RunWith(RobolectricTestRunner::class)
class AiTutorTest : AppTest() {
    /**
     * Runs while JUnit constructs the test: after AppTest's init has installed the stubs, and
     * before the compose rule launches MainActivity, so the activity builds new singletons.
     */
    init {
        freshAppSingletons()
    }

    /**
     * A notice may or may not be showing, so this closes one only if a 关闭 button is on screen.
     * AppTest's closeNotice, by contrast, waits for a given text.
     */
    private fun closeNotice() {
        if (shows("关闭")) click("关闭")
    }

    private fun send(text: String) {
        closeNotice()
        // onNode needs exactly one match, so this relies on the screen having a single text field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        click("发送")
    }

    @Test
    fun localRepliesUseOwnWordsAndCountsAndTheChatIsKept() {
        val app = app
        click("开始学习")
        until { vm.study.value.question != null }
        val question = vm.study.value.question!!
        // Choosing the first option that is not the meaning guarantees a wrong answer, which the
        // later reply has to name.
        click(question.options.first { it != question.word.meaning })
        click("退出学习")
        click("AI 助教")
        closeNotice()
        val before = screenTexts()
        send("   ")
        // A blank message must change nothing on screen and store no session.
        assertEquals(before, screenTexts())
        assertTrue(app.container.aiChatHistory.sessions().isEmpty())

        send("我错了哪些词？")
        waitText("近期答错的具体单词：${question.word.spelling}。", substring = true)
        send("今天学得怎么样")
        // The expected count is read from the repository rather than fixed in the test, so it
        // matches whatever the earlier answer recorded.
        val answers = runBlocking { app.container.repository.allWordbooksTodayCounts().answers }
        assertTrue(answers > 0)
        waitText("你已经完成 $answers 题。", substring = true)

        // Destroying the activity and launching a new one checks that the chat is kept beyond this
        // activity.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            click("AI 助教")
            click("新对话")
            assertFalse(shows("今天学得怎么样"))
            click("历史对话")
            click("我错了哪些词？（5 条）")
            waitText("今天学得怎么样")
            click("历史对话")
            click("删除")
            waitText("暂无历史对话")
            // Deleting the only session empties the stored history too, not just the on-screen
            // list.
            assertTrue(app.container.aiChatHistory.sessions().isEmpty())
        }
    }

    /** The preset's host is reached through the device's proxy, where RemoteServicesProxyStub answers. */
    @Test
    fun remoteTutorRepliesAndPlansAndARefusedKeyShowsTheServiceError() {
        val app = app
        click("设置")
        click("AI 模型")
        click("DeepSeek")
        click("DeepSeek V4 Pro")
        rule.onNode(hasSetTextAction()).performTextInput("sk-test")
        click("保存")
        waitText("本机已保存 API Key")
        assertTrue(app.container.aiCredentials.hasApiKey())
        // The chosen preset is stored in settings as the model id deepseek-v4-pro.
        assertEquals("deepseek-v4-pro", runBlocking { app.container.repository.currentSettings().aiModel })

        back()
        click("AI 助教")
        send("abandon 怎么记")
        waitText("你问：「abandon 怎么记」。今天你答了 0 题，答错 0 题。", substring = true)
        // The thinking indicator must be gone once the reply has arrived.
        assertFalse(shows("老师正在思考…"))
        click("今日建议")
        waitText("新词 0/20，复习 0/10", substring = true)
        click("按计划开始学习")
        until { vm.study.value.question != null }
        waitText(vm.study.value.question!!.word.spelling)
        click("退出学习")

        click("设置")
        click("AI 模型")
        closeNotice()
        rule.onNode(hasSetTextAction()).performTextInput("not-a-key")
        click("保存")
        back()
        click("AI 助教")
        send("你好")
        // For a key the stub refuses, the service's HTTP status and message are shown to the user.
        waitText("AI 请求失败（HTTP 401）：Authentication failed: invalid API key")

        click("设置")
        click("AI 模型")
        click("删除 API Key")
        waitText("未保存 API Key")
        assertFalse(app.container.aiCredentials.hasApiKey())
        closeNotice()
        click("保存")
        // Saving with an empty key gives a prompt instead of storing anything.
        waitText("请填写 API Key")
    }
}

/**
 * Robolectric starts a new app per test in the same class loader, where these still hold the first
 * test's: androidx's AndroidViewModelFactory (its Application), the database and the settings
 * DataStore. Dropped before each test's start, so every test begins as a fresh install.
 */
internal fun freshAppSingletons() {
    // Clears a private field by reflection; a null target means the field is static.
    fun drop(owner: Class<*>, name: String, target: Any? = null) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(target, null)
    drop(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
    drop(TorvoZaDatabase::class.java, "instance")
    // The settings store is held by a top-level delegate, so the delegate object is read first and
    // then its INSTANCE field is cleared on that object.
    val settings = Class.forName("io.torvoza.app.data.settings.SettingsStoreKt")
        .getDeclaredField("torvoZaDataStore\$delegate").apply { isAccessible = true }.get(null)
    drop(settings.javaClass, "INSTANCE", settings)
}
