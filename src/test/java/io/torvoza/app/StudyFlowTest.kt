/*
 * Runs study sessions through the UI against a small three-word book or the seeded CET4 book: a
 * daily session to its summary, distinct distractors, resuming after leaving or with a new
 * ViewModel, each study route's saved session, and the daily reminder's alarms and notifications.
 * The helpers share the words map: word() finds which of its spellings is on screen, answer()
 * clicks its meaning or another option, and session() reads the checkpoint saved in the database.
 * useSmallBook must run before any helper that reads book, and the study helpers assume a card is
 * on screen.
 */
package io.torvoza.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.importWordbook
import io.torvoza.app.reminder.ReminderReceiver
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 4: study sessions from start to summary, resume, the other routes, and the daily reminder. */
@RunWith(RobolectricTestRunner::class)
class StudyFlowTest : AppTest() {
    /**
     * Runs at construction, before any test of this class touches the app.
     */
    init {
        freshAppSingletons()
    }

    /**
     * Spellings to meanings of the small book; word() and answer() look up the card and the right
     * option here, so spellings and meanings must stay distinct.
     */
    private val words = mapOf("apple" to "苹果", "banana" to "香蕉", "cherry" to "樱桃")
    /**
     * Set by useSmallBook; the CET4 and reminder tests never read it.
     */
    private lateinit var book: String
    /**
     * The non-null assertion throws when no session is saved, so tests that expect none call
     * activeStudySession directly.
     */
    private fun session(): ActiveStudySession = db { activeStudySession() }!!

    /** A three-word wordbook of our own, made current, so a daily session has three new cards. */
    private fun useSmallBook() {
        waitText("开始学习")
        until { vm.wordbooks.value.isNotEmpty() }
        // Imported after the seed is loaded; its three unseen words give a daily session of three
        // new cards.
        book = db { importWordbook("小词书", words.map { WordImportEntry(it.key, it.value) }) }
        vm.switchWordbook(book)
        until { vm.wordbooks.value.any { it.id == book && it.current } }
    }

    /** The word of the card on screen. */
    private fun word(): String {
        // Waits for any of the three spellings, then takes the first shown, which relies on only
        // the current card's spelling being visible.
        until { words.keys.any { shows(it) } }
        return words.keys.first { shows(it) }
    }

    /**
     * Returns the card's word; right clicks its meaning, wrong clicks the first option of the
     * ViewModel's question that is not that meaning, so a question with options must be on screen.
     */
    private fun answer(right: Boolean): String = word().also { w ->
        click(if (right) words.getValue(w) else vm.study.value.question!!.options.first { it != words[w] })
    }

    /**
     * Waits for the submit button, then replaces the single field's content, which clears an
     * earlier wrong attempt before submitting.
     */
    private fun spell(text: String) {
        waitText("提交拼写")
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click("提交拼写")
    }

    /**
     * Three new cards answered right, wrong, wrong; each wrong one must be spelled correctly
     * before continuing, and the summary shows 3 answers, 1 right, 2 wrong, with 1 of 3 printed as
     * 33%.
     */
    @Test
    fun dailySessionRunsToSummaryAndLandsInCountsAndWrongBook() {
        useSmallBook()
        click("开始学习")
        waitText("1 / 3")
        answer(right = true)
        waitText("回答正确")
        click("继续")
        waitText("2 / 3")
        val missed = answer(right = false)
        // The feedback quotes the option the ViewModel recorded as chosen.
        waitText("回答错误：${vm.study.value.selectedOption}")
        assertTrue(shows("拼写这个单词"))
        // The assistant's hint names the missed word; on the next wrong card it is checked not to
        // carry over.
        click("问 AI 助教")
        waitText("记住 $missed")
        // A wrong spelling keeps the card and sets spellingWrong; the correct spelling then
        // passes.
        spell("wrongly")
        waitText("拼写不对，再试一次")
        assertTrue(vm.study.value.spellingWrong)
        spell(missed)
        waitText("拼写正确")
        click("继续")
        waitText("3 / 3")
        val second = answer(right = false)
        waitText("拼写这个单词")
        assertFalse(shows("记住 $missed"))
        click("问 AI 助教")
        waitText("记住 $second")
        spell(second)
        waitText("拼写正确")
        click("继续")
        waitText("本组完成")
        assertTrue(shows("答题 3 · 答对 1 · 答错 2 · 正确率 33%"))
        click("完成")
        // Home shows 3 of a target of 20 new words, 0 of 10 reviews and 1 right of 3.
        waitText("新词 3/20 · 复习 0/10 · 答对 1/3")
        val today = db { todayCounts(book) }
        // All three were new cards, so newAnswers equals answers.
        assertEquals(listOf(3, 1, 2, 3), listOf(today.answers, today.correct, today.wrong, today.newAnswers))
        assertEquals(setOf(missed, second), db { unresolvedWrong(book) }.map { it.spelling }.toSet())
        // Finishing the summary removes the saved session.
        assertNull(db { activeStudySession() })
    }

    /**
     * Uses the seeded CET4 book: the first question has three wrong options, and the next
     * question's wrong options differ from them.
     */
    @Test
    fun cet4QuestionsInARowOfferDifferentWrongOptions() {
        click("开始学习")
        fun wrongOptions(index: Int): Set<String> {
            // Waits for the question at this index so options are not read from the previous card
            // while the screen moves on.
            until { vm.study.value.question != null && vm.study.value.index == index }
            val question = vm.study.value.question!!
            waitText(question.word.spelling)
            // Options minus the right meaning, as a set so the comparison ignores order.
            return (question.options - question.word.meaning).toSet()
        }
        val first = wrongOptions(0)
        assertEquals(3, first.size)
        click(vm.study.value.question!!.word.meaning)
        click("继续")
        assertNotEquals(first, wrongOptions(1))
    }

    /**
     * Leaves after answering the first card; the saved index, reopening, and a recreated activity
     * with a cleared ViewModel store must all come back to card 2 of 3 with the same word.
     */
    @Test
    fun leavingMidSessionResumesAtTheSavedCard() {
        useSmallBook()
        click("开始学习")
        answer(right = true)
        click("继续")
        waitText("2 / 3")
        val card = word()
        back()
        waitText("开始学习")
        // The saved index counts from zero, so card 2 of 3 is saved as 1.
        assertEquals(1, session().index)
        click("开始学习")
        waitText("2 / 3")
        assertTrue(shows(card))
        // A fresh ViewModel (as after the process was killed) resumes from the saved checkpoint alone.
        back()
        // Clearing the store before recreating forces a new ViewModel, so the resume can only come
        // from the database checkpoint.
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        // The new ViewModel must load settings for the small book before the start button is used.
        until { vm.settings.value.wordbookId == book }
        click("开始学习")
        waitText("2 / 3")
        assertTrue(shows(card))
    }

    /** A RETRY card opens straight on the spelling field, with no options. */
    private fun expectRetryOf(spelling: String, source: String, date: String?) {
        // No meaning of the small book may be visible, since a retry card has no options; the
        // saved session must carry the route's source, this book and the target date, or null for
        // undated routes, with its single card of type RETRY.
        waitText("拼写这个单词")
        assertTrue(shows(spelling))
        assertFalse(words.values.any { shows(it) })
        val saved = session()
        assertEquals(listOf(source, book, date), listOf(saved.source, saved.wordbookId, saved.targetDate))
        assertEquals(listOf("RETRY"), saved.cards.map { it.type })
        click("退出学习")
        // Waits until the study screen is gone so the caller's next click lands on the screen it
        // returned to.
        until { !shows("退出学习") }
    }

    /**
     * One missed word in a daily session feeds the wrong-word and statistics routes; the test then
     * checks that each start point saves its own source, book and card types, and that low-energy
     * and free study store their own event modes.
     */
    @Test
    fun explicitExitEndsTheSessionAndEachRouteStartsItsOwnKind() {
        useSmallBook()
        click("开始学习")
        val missed = answer(right = false)
        spell(missed)
        click("继续")
        waitText("2 / 3")
        // Exiting with the button, unlike back in the resume test, deletes the saved session.
        click("退出学习")
        waitText("开始学习")
        assertNull(db { activeStudySession() })

        // Low energy: options only; a wrong answer moves straight on, no spelling.
        click("低能量模式")
        waitText("专注卡")
        // In low-energy mode a wrong answer shows a consolation line and a next button instead of
        // the spelling field.
        answer(right = false)
        assertEquals("low-energy", session().source)
        waitText("没关系，记住它")
        assertFalse(shows("提交拼写"))
        click("下一张")
        // The group summary counts 0 right of 1 because its only answer was wrong.
        waitText("这一组完成了：答对 0 / 1")
        click("结束")
        // The stored event's mode is low_energy_review, a different string from the session source
        // low-energy.
        assertEquals("low_energy_review", db { dao.allStudyEventsForBackup() }.last().mode)

        click("错题本")
        click("复习全部错题")
        // From the wrong book every wrong word is reviewed with no date; from statistics, the
        // day's wrong words with today's date.
        expectRetryOf(missed, "wrong", null)
        click("首页")
        click("统计")
        val today = LocalDate.now().toString()
        click("学习 $today 错词")
        expectRetryOf(missed, "statistics", today)
        back()

        // Wordbook route: the row's own book (CET4, not the current one), daily cards.
        click("词书")
        click("学习")
        // CET4's session length is not fixed here, so only the counter's prefix is awaited.
        waitText("1 / ", substring = true)
        val cet4 = session()
        assertEquals(listOf("wordbooks", "builtin-cet4"), listOf(cet4.source, cet4.wordbookId))
        // The first candidate restored from the saved session is the card on screen.
        assertTrue(shows(db { restoreStudyCandidates(cet4) }.first().word.spelling))
        click("退出学习")

        // Free route: every word of our book as FREE cards, learned ones included.
        waitText("小词书（当前）")
        // Several nodes carry this label; the last one belongs to the current small book, as the
        // saved wordbookId below confirms.
        rule.onAllNodesWithText("自由学习").onLast().performClick()
        waitText("1 / 3")
        val free = session()
        assertEquals(listOf("free", book), listOf(free.source, free.wordbookId))
        // All three words, including the one answered earlier, come as FREE cards.
        assertEquals(setOf("FREE"), free.cards.map(ActiveStudySessionCard::type).toSet())
        answer(right = true)
        click("继续")
        // The free answer's event gets its own mode; the wait covers the write landing after the
        // click.
        until { db { dao.allStudyEventsForBackup() }.last().mode == "free_study" }
    }

    /** Picks [value] on the time wheel [label] ("小时"/"分钟"), scrolling the wheel to it. */
    private fun wheel(label: String, value: Int) {
        // Item descriptions pad the value to two digits, e.g. 分钟 05 for 5.
        val item = hasContentDescription("%s %02d".format(label, value))
        // The wheel is the scrollable node with a descendant whose description contains the label;
        // scrolling to the item first brings it into composition so it can be clicked.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasContentDescription(label, substring = true)))
            .performScrollToNode(item)
        rule.onNode(item).performClick()
    }

    /**
     * Turns the reminder off, sets 21:30 while off, enables it with the permission granted,
     * retimes it to 22:30, rejects a malformed time, posts a test notification, fires the alarm's
     * broadcast and disables it, checking alarms and notifications at each step.
     */
    @Test
    fun reminderIsEnabledRetimedTestedFiredAndDisabled() {
        waitText("开始学习")
        until { vm.wordbooks.value.isNotEmpty() }
        // The ViewModel's Application schedules and posts (under Robolectric it can be an earlier test's one).
        val context = vm.getApplication<TorvoZaApplication>()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // Titles of all notifications posted so far, read through the shadow.
        fun posted() = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // The update check has its own alarm; the reminder's is the one whose broadcast goes to ReminderReceiver.
        fun reminderAlarms() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name
        }
        // Converts the reminder alarm's trigger to local wall time; single() also asserts exactly
        // one reminder alarm exists.
        fun alarmTime() = Instant.ofEpochMilli(reminderAlarms().single().triggerAtMs).atZone(ZoneId.systemDefault()).toLocalTime()
        click("设置")
        click("每日提醒")
        val switch = rule.onNodeWithText("开启每日提醒")
        // On by default but pending without the permission; turned off, nothing is scheduled.
        if (vm.settings.value.reminderEnabled) switch.performClick()
        until { !vm.settings.value.reminderEnabled }
        switch.assertIsOff()
        assertTrue(reminderAlarms().isEmpty())

        // While off, a new time is only stored.
        wheel("分钟", 30)
        closeNotice("提醒时间已设置为", substring = true)
        wheel("小时", 21)
        closeNotice("提醒时间已设置为 21:30")
        assertTrue(reminderAlarms().isEmpty())

        // Enabling asks for the notification permission; granted, the daily alarm is set at 21:30.
        switch.performClick()
        rule.waitForIdle()
        // The last permission request the activity made; its answer is then delivered by hand with
        // the permission granted.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        closeNotice("每日提醒已开启；系统可能延迟几分钟送达")
        switch.assertIsOn()
        assertEquals(LocalTime.of(21, 30), alarmTime())
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, reminderAlarms().single().intervalMs)

        // While on, a new time reschedules; a malformed time only gives the format notice.
        wheel("小时", 22)
        waitText("提醒时间 22:30")
        closeNotice("每日提醒已开启；系统可能延迟几分钟送达")
        assertEquals(LocalTime.of(22, 30), alarmTime())
        // Called on the ViewModel because the wheels cannot produce hour 25; the stored time and
        // the alarm stay at 22:30.
        vm.setReminderTime("25:00")
        closeNotice("提醒时间格式应为 HH:mm")
        assertEquals("22:30", db { currentSettings() }.reminderTime)
        assertEquals(LocalTime.of(22, 30), alarmTime())

        click("发送测试通知")
        closeNotice("测试通知已发送，请检查通知栏")
        assertEquals(listOf("每日学习提醒"), posted())
        // Cleared so the next check sees only what the alarm's broadcast posts.
        notifications.cancelAll()

        // The alarm's broadcast reaches the manifest's receiver, which posts the reminder.
        reminderAlarms().single().operation!!.send()
        until { posted() == listOf("每日学习提醒") }

        switch.performClick()
        until { !vm.settings.value.reminderEnabled }
        switch.assertIsOff()
        // Disabling cancels the reminder alarm; the wait allows the cancel to land after the click
        // returns.
        until { reminderAlarms().isEmpty() }
    }
}
