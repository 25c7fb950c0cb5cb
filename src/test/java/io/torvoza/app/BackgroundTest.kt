/*
 * Tests the app's background paths through Robolectric shadows: the home-screen widget, the
 * repeating update-check alarm, the crash report shown at the next start, and speech for study
 * questions. Each test starts as a fresh install through freshAppSingletons, with the keystore and
 * remote-service stubs that AppTest installs. RemoteServicesProxyStub's version fields decide
 * whether an update check finds something newer. ReadyTextToSpeech makes the shadow speech engine
 * report ready, which the speaking test needs.
 */
package io.torvoza.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.update.UpdateCheckReceiver
import io.torvoza.app.widget.ProgressWidgetProvider
import io.torvoza.stubs.RemoteServicesProxyStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/** Widget, daily update check, crash report and pronunciation: the app's background jobs. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTest() {
    init {
        freshAppSingletons()
    }

    @Test
    fun placedWidgetShowsTodaysProgressAfterRefresh() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Binds widget id 1 to the provider so that the shadow manager renders its views on
        // update.
        manager.bindAppWidgetId(1, ComponentName(app, ProgressWidgetProvider::class.java))
        // refresh is called on the main thread; the widget text is then polled until the wordbook
        // name appears.
        rule.runOnUiThread { vm.refresh() }
        // Returns empty when the view or the TextView is missing, so the wait below keeps polling
        // instead of failing.
        fun text(id: Int) = manager.getViewFor(1)?.findViewById<TextView>(id)?.text?.toString().orEmpty()
        until { text(R.id.widget_wordbook).isNotEmpty() }
        val repo = app.container.repository
        val name = runBlocking { repo.allWordbooks().first { it.id == repo.currentSettings().wordbookId }.name }
        assertEquals(name, text(R.id.widget_wordbook))
        // On a fresh install nothing is done yet, so the widget shows 0 of 20 new words and 0 of
        // 10 reviews.
        assertEquals("0 / 20", text(R.id.widget_new_value))
        assertEquals("0 / 10", text(R.id.widget_review_value))
    }

    @Test
    fun dailyUpdateAlarmNotifiesOnlyOfANewerVersion() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one scheduled alarm's PendingIntent targets
        // UpdateCheckReceiver.
        fun updateAlarm() = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == UpdateCheckReceiver::class.java.name
        }
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
        assertEquals(24 * 60 * 60 * 1000L, updateAlarm().intervalMs)
        // With posting allowed, an empty notification list below means nothing was posted, not
        // that posting was blocked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        RemoteServicesProxyStub.install().use { server ->
            val current = { DiagnosticLogStore.snapshot().count { "UPDATE_BACKGROUND_CURRENT" in it } }
            val before = current()
            val served = server.updateRequests
            alarms.fireAlarm(updateAlarm())
            until { current() > before }
            // Each fired alarm must send exactly one request to the stub.
            assertEquals(served + 1, server.updateRequests)
            assertTrue(posted.allNotifications.isEmpty())

            // Raising the served version makes the next check see a newer release.
            server.versionCode = 16
            server.versionName = "1.0.16"
            alarms.fireAlarm(updateAlarm())
            until { posted.allNotifications.isNotEmpty() }
            val extras = posted.allNotifications.single().extras
            assertEquals("词环有新版本", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("1.0.16 已发布，点击查看更新。", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
    }

    @Test
    fun crashShowsInTheDialogAtTheNextStartUntilDismissed() {
        // error throws IllegalStateException, uncaught on its own thread; join waits for that
        // thread to end before the activity is restarted.
        Thread { error("测试崩溃") }.apply { start(); join() }
        // The crash report appears at the next start, so the activity is destroyed and a new one
        // launched.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("上次运行异常退出")
            assertTrue(shows("java.lang.IllegalStateException: 测试崩溃"))
            click("知道了")
            assertFalse(shows("上次运行异常退出"))
        }
    }

    @Test
    @Config(shadows = [ReadyTextToSpeech::class])
    fun studyQuestionIsSpokenWithAutoplayOn() {
        click("设置")
        click("学习偏好")
        click("自动朗读发音")
        // The toggle is saved in the background, so the test waits for the view model's settings
        // before leaving.
        until { vm.settings.value.autoplayPronunciation }
        // Goes back without AppTest's back(); the next click waits for idle itself.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("首页")
        click("开始学习")
        until { vm.study.value.question != null }
        val word = vm.study.value.question!!.word.spelling
        waitText(word)
        // The shadow records the last engine created and the last text it was asked to speak; the
        // wait gives up after 5 seconds.
        until(5_000) { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == word }
    }

    /** A device's speech engine: binds and reports ready on the main thread, as onInit(SUCCESS). */
    @Implements(TextToSpeech::class)
    class ReadyTextToSpeech : ShadowTextToSpeech() {
        @Implementation
        override fun initTts(): Int {
            // onInit is posted instead of being called directly, so the app sees the engine as
            // ready only later, on the main looper, after initialisation returns.
            Handler(Looper.getMainLooper()).post { onInitListener.onInit(TextToSpeech.SUCCESS) }
            return TextToSpeech.SUCCESS
        }
    }
}
