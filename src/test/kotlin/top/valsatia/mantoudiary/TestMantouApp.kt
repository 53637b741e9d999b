package top.valsatia.mantoudiary

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import top.valsatia.mantoudiary.data.MantouDb

/**
 * The host's part of the start: Robolectric 4.18 does not create the manifest's ContentProviders, so the
 * androidx.startup InitializationProvider (WorkManager's initializer) is started here as the manifest
 * declares it. The app's own base_url setting points it at the backend stand-in on this machine, and each
 * test gets a fresh database. Selected via robolectric.properties (application=...).
 */
class TestMantouApp : MantouApp() {
    override fun onCreate() {
        getSharedPreferences("mantou_tokens", MODE_PRIVATE).edit().putString("base_url", backend.url).commit()
        MantouDb::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }

    /**
     * Robolectric ends each test here. Background work may still write Compose state, and the next test's
     * looper reset would drop what that posts to the main thread (Compose's main dispatcher would then wait
     * for it for good): let it land until the main looper stays idle.
     */
    override fun onTerminate() {
        var quiet = 0
        for (i in 0 until 250) {
            val idle = shadowOf(Looper.getMainLooper()).isIdle && !Snapshot.current.hasPendingChanges()
            quiet = if (idle) quiet + 1 else 0
            if (quiet == 10) break
            Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        super.onTerminate()
    }

    companion object { val backend by lazy { Backend().start(0) } }
}
