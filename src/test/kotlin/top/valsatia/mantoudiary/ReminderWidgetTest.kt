/*
 * These tests drive reminders and the home-screen widget through the real app objects under
 * Robolectric. Tasks and reminders are created with the app's repository and database.
 * ReminderScheduler then schedules alarms, and the tests fire the saved PendingIntents by hand.
 * The effects are read back from shadow AlarmManager and NotificationManager state and from stored
 * tasks. Widget checks compose TodayWidget off the main thread with offMain while waitFor keeps
 * the main looper running, inflate the RemoteViews into a host view, and collect every visible
 * string with texts.
 */
package top.valsatia.mantoudiary

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.action.actionParametersOf
import androidx.glance.GlanceId
import androidx.glance.appwidget.compose
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.valsatia.mantoudiary.data.ReminderEntity
import top.valsatia.mantoudiary.data.Repo
import top.valsatia.mantoudiary.reminder.ReminderScheduler
import top.valsatia.mantoudiary.widget.TodayWidget
import top.valsatia.mantoudiary.widget.ToggleAction
import top.valsatia.mantoudiary.widget.WidgetConfigActivity

@RunWith(AndroidJUnit4::class)
class ReminderWidgetTest {
    /**
     * This is a getter, not a stored value, so the shadow is fetched from the application's
     * AlarmManager at each use.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Creates a task due at an exact instant and upserts one reminder for it with id "r-" + task
     * id, which the snooze test relies on. The lambda sets reminder fields before the upsert.
     */
    private fun dueTask(title: String, dueAt: Instant, reminder: ReminderEntity.() -> Unit = {}) = runBlocking {
        val t = app.repo.createTask(Repo.TaskFields(title, dueKind = "datetime", dueAtUtc = dueAt.toString()))
        app.db.reminders().upsert(ReminderEntity("r-" + t.id, t.id).apply(reminder))
        t
    }

    @Test fun alarmNotifiesAndTheNotificationOpensAndCompletesTheTask() {
        // Granted first, because newer Android versions need this runtime permission before a
        // notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on other threads while the broadcasts are handled are collected here
        // so the test can fail on them at the end.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val due = Instant.now().plusSeconds(3600)
        val t = dueTask("Steam buns", due) { offsetSeconds = -600 }
        ReminderScheduler.rescheduleAll(app)
        // With due one hour ahead and an offset of -600 s, the trigger is due minus 600 000 ms,
        // which is 50 minutes from now; single() also asserts that exactly one alarm exists.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(due.toEpochMilli() - 600_000, alarm.triggerAtTime)
        // The shadow only records alarms, so the alarm is fired by broadcasting the intent saved
        // in its PendingIntent.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("Steam buns", n.extras.getString("android.title"))
        // The expected text is the due instant's UTC ISO string cut to minutes with T replaced by
        // a space: 2026-12-16T11:00:00Z becomes 2026-12-16 11:00.
        assertEquals("截止：" + due.toString().take(16).replace('T', ' '), n.extras.getString("android.text"))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(t.id, open.getStringExtra("task_id"))
        assertEquals("完成", n.actions.single().title)
        // Pressing the single action means broadcasting its intent; the completion is written
        // asynchronously, so the stored status is polled.
        app.sendBroadcast(shadowOf(n.actions.single().actionIntent).savedIntent)
        waitFor { stored(t.id).status == "completed" }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Comparing with an empty list makes a failure print the collected crashes.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test fun snoozeMovesTheNextAlarmAndQueuesItsMutation() = runBlocking {
        val t = dueTask("Proof dough", Instant.now().minusSeconds(60))   // its reminder has fired
        // Snoozing by 60 must push the next trigger past now plus 59 minutes, so the 60 is read as
        // minutes; the one-minute slack covers the time the test takes.
        app.repo.snooze(t.id, "r-" + t.id, 60)
        ReminderScheduler.rescheduleAll(app)
        val at = alarms.scheduledAlarms.single().triggerAtTime
        assertTrue(at > System.currentTimeMillis() + 59 * 60_000)
        // The snooze must also be queued as a pending reminder mutation carrying snoozed_until, so
        // a later sync can send it.
        assertTrue(app.db.mutations().pending().any { it.entityType == "reminder" && it.patchJson.contains("snoozed_until") })
    }

    /** Runs [block] off the main thread while running the main looper. */
    private fun <T> offMain(block: suspend () -> T): T {
        // The block runs on Dispatchers.Default while waitFor idles the main looper, so any work
        // the block posts to the main thread can still run.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        waitFor { job.isCompleted }
        // getCompleted rethrows the block's exception if it failed; it is an experimental API,
        // hence the suppression.
        @Suppress("OPT_IN_USAGE") return job.getCompleted()
    }

    /**
     * AdapterView must be matched before ViewGroup. Its rows come from its adapter, each built
     * with getView and no recycled view, rather than from its laid-out children.
     */
    private fun texts(v: View): List<String> = when (v) {
        is AdapterView<*> -> (0 until v.adapter.count).flatMap { texts(v.adapter.getView(it, null, v)) }
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** compose() returns Glance's first frame, which now and then is an empty root; such a frame is composed again. */
    @OptIn(ExperimentalGlanceApi::class)
    private fun widget(): View = generateSequence {
        val rv = offMain { TodayWidget().compose(app, size = DpSize(220.dp, 220.dp)) }
        // The RemoteViews are inflated into a host view, then measured and laid out the way a host
        // would before the texts are read.
        rv.apply(app, AppWidgetHostView(app)).also { it.measure(2000, 2000); it.layout(0, 0, 660, 660) }
    }.take(5).first { texts(it).isNotEmpty() }

    @Test fun widgetShowsHeaderAndTodaysTasksAndItsActionsWork() {
        // A date-only task due today with priority p1 should show its "P1" badge. Together with
        // "Bake" it makes the header count of 2.
        val hot = runBlocking { app.repo.createTask(Repo.TaskFields("Buy yeast", priority = "p1", dueKind = "date", dueDateLocal = LocalDate.now().toString())) }
        task("Bake")
        val shown = texts(widget())
        assertTrue(shown.toString(), shown.containsAll(listOf("馒头日记", "今天 · 2", "Buy yeast", "P1", "Bake")))
        // ToggleAction completes a task and the widget redraws without it
        offMain { ToggleAction().onAction(app, object : GlanceId {}, actionParametersOf(ToggleAction.taskId to hot.id)) }
        assertEquals("completed", stored(hot.id).status)
        // Composing again after the action must no longer list the completed task.
        assertFalse(texts(widget()).contains("Buy yeast"))
        // + runs QuickAddAction, which opens the app on the new-task sheet
        fun find(v: View): View? = if (v is TextView && v.text.toString() == "＋") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var plus: View = find(widget())!!
        while (!plus.hasOnClickListeners()) plus = plus.parent as View   // Glance puts the click on a wrapper
        plus.performClick()
        var started: Intent? = null
        // The activity start is recorded asynchronously after the click, so the started intent is
        // polled and kept.
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertTrue(started!!.getBooleanExtra("new_task", false))
    }

    @Test fun configActivityAnswersOkWithAWidgetIdAndCanceledWithout() {
        // The result is set during onCreate, so create() alone is enough. Widget id 7 must be
        // echoed back, and the 0 default would fail the check if the extra were missing.
        val ok = Robolectric.buildActivity(WidgetConfigActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).create().get()
        assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)
        assertEquals(7, shadowOf(ok).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(WidgetConfigActivity::class.java).create().get()).resultCode)
    }
}
