/*
 * Turns stored reminders into alarm times and posts the notifications they lead to. rescheduleAll
 * loads every task and enabled reminder, asks triggerAt for each time, and registers a broadcast
 * to AlarmReceiver for each future one. When that broadcast fires, the receiver calls notify,
 * whose done action broadcasts back to the same receiver. Permission checks decide whether alarms
 * are exact and whether notifications appear at all.
 */
package top.valsatia.mantoudiary.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import top.valsatia.mantoudiary.MainActivity
import top.valsatia.mantoudiary.R
import top.valsatia.mantoudiary.data.MantouDb
import top.valsatia.mantoudiary.data.ReminderEntity
import top.valsatia.mantoudiary.data.TaskEntity

object ReminderScheduler {

    const val CHANNEL_REMINDERS = "reminders"

    fun canExact(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below Android 12 exact alarms need no grant, so this is always true there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
    }

    /**
     * Before Android 13, posting notifications needs no runtime permission.
     */
    fun hasNotificationPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** 计算一条提醒的触发时刻（毫秒时间戳），无效返回 null */
    fun triggerAt(task: TaskEntity, r: ReminderEntity, anchor: String = "09:00"): Long? {
        if (!r.enabled) return null
        if (task.deletedAt != null || task.status in setOf("completed", "cancelled")) return null
        // The anchor picks the base time: absolute and start read stored UTC instants, and
        // anything else uses the task's due time. A missing field yields null.
        val base: Long = when (r.anchor) {
            "absolute" -> r.absoluteAtUtc?.let { Instant.parse(it).toEpochMilli() }
            "start" -> task.startAtUtc?.let { Instant.parse(it).toEpochMilli() }
            else -> when (task.dueKind) {
                "datetime" -> task.dueAtUtc?.let { Instant.parse(it).toEpochMilli() }
                "date" -> {
                    val d = LocalDate.parse(task.dueDateLocal ?: return null)
                    // The anchor must be H:mm or HH:mm. For example, 09:00 gives 9 and 0, so an
                    // all-day task fires at nine in the device's zone.
                    val (h, m) = anchor.split(":").map { it.toInt() }
                    LocalDateTime.of(d, LocalTime.of(h, m)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                }
                else -> null
            }
        } ?: return null
        val snoozedTo = r.snoozedUntil?.let { Instant.parse(it).toEpochMilli() } ?: 0L
        // Snoozing can only move the base later, and the offset applies on top. For example, a
        // base of 1,000,000 ms with no snooze and an offset of -300 s gives 700,000 ms.
        return maxOf(base, snoozedTo) + r.offsetSeconds * 1000L
    }

    fun rescheduleAll(ctx: Context) {
        val db = MantouDb.get(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val prefs = ctx.getSharedPreferences("mantou_prefs", Context.MODE_PRIVATE)
        val anchor = prefs.getString("all_day_anchor", "09:00") ?: "09:00"

        val tasksById = runBlocking { db.tasks().all().associateBy { it.id } }
        val reminders = runBlocking { db.reminders().enabledAll() }
        for (r in reminders) {
            val t = tasksById[r.taskId] ?: continue
            val at = triggerAt(t, r, anchor) ?: continue
            // Past trigger times are skipped rather than fired late.
            if (at < System.currentTimeMillis()) continue
            val pi = pendingIntent(ctx, r.id, t.id, at)
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    private fun pendingIntent(ctx: Context, reminderId: String, taskId: String, at: Long): PendingIntent {
        val intent = Intent(ctx, AlarmReceiver::class.java)
            .putExtra("reminder_id", reminderId)
            .putExtra("task_id", taskId)
            .putExtra("scheduled_at", at)
        // The request code mixes the reminder id's hash with the low 32 bits of the trigger time.
        // The same reminder at the same time therefore maps to one PendingIntent, whose extras
        // FLAG_UPDATE_CURRENT refreshes.
        return PendingIntent.getBroadcast(
            ctx, reminderId.hashCode() xor at.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun notify(ctx: Context, taskId: String, title: String, dueText: String) {
        if (!hasNotificationPermission(ctx)) return
        val open = PendingIntent.getActivity(
            ctx, taskId.hashCode(),
            Intent(ctx, MainActivity::class.java).putExtra("task_id", taskId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The "done" prefix keeps this request code apart from the open intent's code for the same
        // task.
        val done = PendingIntent.getBroadcast(
            ctx, ("done" + taskId).hashCode(),
            Intent(ctx, AlarmReceiver::class.java).setAction("ACTION_COMPLETE").putExtra("task_id", taskId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_mantou)
            .setContentTitle(title)
            .setContentText(dueText)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, "完成", done)
            .build()
        // Keying the notification on the task id's hash makes a later reminder for the same task
        // replace the earlier notification.
        NotificationManagerCompat.from(ctx).notify(taskId.hashCode(), n)
    }
}
