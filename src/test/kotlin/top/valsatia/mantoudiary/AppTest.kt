/*
 * Checks what the application's start sets up: the notification channel, exactly one unique work
 * named mantou-sync, the Room-generated list DAO, and a single inbox list.
 */
package top.valsatia.mantoudiary

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import top.valsatia.mantoudiary.data.ListDao_Impl

@RunWith(AndroidJUnit4::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<MantouApp>()

    @Test fun startCreatesChannelPeriodicSyncAndInboxThroughRoom() = runBlocking {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(MantouApp.CHANNEL_ID))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("mantou-sync").get().size)
        assertEquals(ListDao_Impl::class.java, app.db.lists().javaClass)
        idleApp()   // the start's own ensureInbox
        // A second ensureInbox must add nothing, because the filter expects exactly one list named
        // Inbox.
        app.repo.ensureInbox()
        assertEquals(listOf("Inbox"), app.db.lists().all().filter { it.isInbox }.map { it.name })
    }
}
