/*
 * Runs one full sync as a WorkManager job and refreshes reminders and the widget only when the
 * sync reports no error.
 */
package top.valsatia.mantoudiary

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import top.valsatia.mantoudiary.reminder.ReminderScheduler

/** Background sync; on success reschedules reminders and refreshes the widget. */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val app = applicationContext as MantouApp
        // runBlocking holds the worker thread until the suspend syncAll call returns.
        runBlocking {
            val r = app.sync.syncAll()
            if (r.error == null) { ReminderScheduler.rescheduleAll(applicationContext); app.refreshWidget() }
        }
        // Returns success even when syncAll reports an error, so WorkManager does not retry this
        // run.
        return Result.success()
    }
}
