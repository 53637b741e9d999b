/*
 * Handles reminder broadcasts. A tap on a notification's done action marks the task complete, then
 * syncs and refreshes the widget. Any other broadcast is treated as a fired alarm: it loads the
 * task by id and posts its notification. Both paths do their work on an IO coroutine.
 */
package top.valsatia.mantoudiary.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.valsatia.mantoudiary.MantouApp
import top.valsatia.mantoudiary.data.MantouDb

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarm intents carry no action, so they fall to the else branch. Only the notification's
        // done button sets ACTION_COMPLETE.
        when (intent.action) {
            "ACTION_COMPLETE" -> {
                val taskId = intent.getStringExtra("task_id") ?: return
                val app = context.applicationContext as MantouApp
                CoroutineScope(Dispatchers.IO).launch {
                    app.repo.complete(taskId, null)
                    app.requestSync()
                    app.refreshWidget()
                }
            }
            else -> {
                // 闹钟触发：发通知
                val taskId = intent.getStringExtra("task_id") ?: return
                val db = MantouDb.get(context)
                // goAsync() belongs to onReceive itself; the coroutine finishes the pending result.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val task = db.tasks().byId(taskId) ?: return@launch
                        // Keeps the first 16 characters of the stored ISO text, so
                        // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm. A task with no due time
                        // gets a generic line instead.
                        val due = task.dueAtUtc?.let { "截止：" + it.take(16).replace('T', ' ') } ?: "到时间啦"
                        ReminderScheduler.notify(context, taskId, task.title, due)
                    } finally { pending.finish() }
                    (context.applicationContext as MantouApp).refreshWidget()
                }
            }
        }
    }
}
