/*
 * Application subclass that holds the app's shared database, repository and sync engine, each
 * built lazily on first use. On start it loads API tokens, creates the reminder notification
 * channel, and registers a 15-minute periodic sync that runs only with a network connection. It
 * also ensures the inbox exists, reschedules reminders and requests a first sync, in that order on
 * an IO coroutine. requestSync reschedules reminders and refreshes the widget only after a sync
 * with no error.
 */
package top.valsatia.mantoudiary

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.valsatia.mantoudiary.data.Api
import top.valsatia.mantoudiary.data.MantouDb
import top.valsatia.mantoudiary.data.Repo
import top.valsatia.mantoudiary.data.SyncEngine
import top.valsatia.mantoudiary.reminder.ReminderScheduler
import top.valsatia.mantoudiary.widget.TodayWidgetReceiver

open class MantouApp : Application() {

    val db by lazy { MantouDb.get(this) }
    /**
     * Repo and SyncEngine both receive this same db instance.
     */
    val repo by lazy { Repo(this, db) }
    val sync by lazy { SyncEngine(this, db) }

    private val appScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Tokens load synchronously, before any launched sync can call Api.
        Api.loadTokens(this)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, "任务提醒", NotificationManager.IMPORTANCE_HIGH)
        ch.description = "任务到期提醒"
        nm.createNotificationChannel(ch)
        appScope.launch {
            repo.ensureInbox()
            ReminderScheduler.rescheduleAll(this@MantouApp)
            // 启动后立即同步一次
            requestSync()
        }
        // 周期后台同步：15 分钟一次，联网才跑
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "mantou-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).build()
        )
    }

    /** 后台同步，成功后重排提醒并刷新小组件 */
    fun requestSync() {
        appScope.launch {
            val r = sync.syncAll()
            // On error, reminders and widget keep their earlier state.
            if (r.error == null) {
                ReminderScheduler.rescheduleAll(this@MantouApp)
                refreshWidget()
            }
        }
    }

    fun refreshWidget() { TodayWidgetReceiver.refreshAll(this) }

    /**
     * Notifications posted with this ID use the high-importance channel created in onCreate.
     */
    companion object { const val CHANNEL_ID = "reminders" }
}
