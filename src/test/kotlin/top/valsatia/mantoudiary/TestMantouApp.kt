package top.valsatia.mantoudiary

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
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

    companion object { val backend by lazy { Backend().start(0) } }
}
