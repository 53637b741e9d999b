package top.valsatia.mantoudiary

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import top.valsatia.mantoudiary.data.Api
import top.valsatia.mantoudiary.data.Repo
import top.valsatia.mantoudiary.data.TaskEntity

val app: MantouApp get() = ApplicationProvider.getApplicationContext()

/** Polls [cond], running the main looper, until it holds (10 s at most). */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

/** Waits for the app's background work (the start's sync among it) to end. */
fun idleApp() = runBlocking {
    val job = (MantouApp::class.java.getDeclaredField("appScope").apply { isAccessible = true }.get(app) as CoroutineScope).coroutineContext[Job]!!
    while (job.children.any()) job.children.forEach { it.join() }
}

/** Registers a new user on the backend stand-in through the app's Api, once the start's offline sync is over; returns the username. */
fun signUp(): String = "u" + UUID.randomUUID().toString().take(8).also { idleApp(); Api.register(app, "u$it", "secret", "UTC") }

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launch(extra: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
    ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).apply(extra)).also { launched += it }

/** Destroys the activities a test launched. */
fun closeLaunched() { launched.forEach { runCatching { it.close() } }; launched.clear() }

fun task(title: String, status: String? = null, tags: List<String> = emptyList()): TaskEntity =
    runBlocking { app.repo.createTask(Repo.TaskFields(title, status = status, tags = tags)) }

fun stored(id: String): TaskEntity = runBlocking { app.db.tasks().byId(id)!! }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tab(name: String) = onNode(hasText(name) and hasClickAction()).performClick()
