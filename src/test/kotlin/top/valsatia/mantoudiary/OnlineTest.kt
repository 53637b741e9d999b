/*
 * UI and worker tests that talk to the test backend through the app's own code. Most start with
 * signUp for a fresh account, launch the activity, and wait for the screen or the stored rows to
 * reflect a server round trip. Waits that cross the network allow 10 seconds. fill types into the
 * first two text fields in order: username, then password.
 */
package top.valsatia.mantoudiary

import android.app.AlarmManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.TestWorkerBuilder
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.valsatia.mantoudiary.data.Api

/** The online jobs, through the app's own code against the backend stand-in (stubs/). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OnlineTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() = closeLaunched()

    private fun fill(user: String, password: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user); fields[1].performTextInput(password)
    }

    /**
     * Registers a random user and logs out from the Me tab. It then gets the wrong-password error
     * before logging in with the right password. The password field is cleared first, because text
     * input appends.
     */
    @Test fun registerLogOutAndLogInFromTheLoginScreen() {
        launch()
        rule.onNodeWithText("No account? Register").performClick()
        val name = "baker" + UUID.randomUUID().toString().take(6)
        fill(name, "pw1")
        rule.onNodeWithText("Register").performClick()
        rule.waitForText("No tasks for today")
        rule.tab("Me"); rule.onNodeWithText("Log out").performClick()
        fill(name, "wrong")
        rule.onNodeWithText("Log in").performClick()
        rule.waitForText("wrong username or password")
        rule.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("pw1") }
        rule.onNodeWithText("Log in").performClick()
        rule.waitForText("No tasks for today")
    }

    @Test fun syncPushesAnOfflineTaskAndPullsAServerChange() {
        signUp()
        val t = task("Buy flour")
        launch()
        // Waits for the launch's own sync to push the task, meaning the queue is empty and the
        // server version is 1.
        rule.waitUntil(10_000) { runBlocking { app.db.mutations().pending().isEmpty() && app.db.tasks().byId(t.id)!!.serverVersion == 1 } }
        val change = JSONObject().put("mutation_id", "m-" + t.id).put("entity_type", "task").put("entity_id", t.id).put("base_version", 1)
            .put("patch", JSONObject().put("title", "Buy rye flour")).put("client_time", "2026-01-01T00:00:00Z")
        // A change with base_version 1 from outside the app is applied on the server. requestSync
        // then pulls it, and the list shows the new title.
        assertEquals("applied", Api.syncPush(JSONArray().put(change)).getJSONArray("results").getJSONObject(0).getString("status"))
        app.requestSync()
        rule.waitForText("Buy rye flour")
    }

    @Test fun aiAddTurnsTwoLinesIntoTwoTasks() {
        signUp()
        launch()
        rule.onNodeWithText("+").performClick()
        // The two lines become two tasks, both stored with origin ai.
        rule.onNode(hasSetTextAction()).performTextInput("Wash rice\nBoil water")
        rule.onNodeWithText("AI add").performClick()
        rule.waitForText("Wash rice"); rule.waitForText("Boil water")
        assertEquals(setOf("ai"), runBlocking { app.db.tasks().all().map { it.origin }.toSet() })
    }

    @Test fun statsTabShowsFiguresOfTheUsersTasks() {
        signUp()
        val done = task("Steam"); task("Fold")
        runBlocking { app.repo.complete(done.id, null); app.sync.syncAll() }
        launch()
        rule.tab("Stats")
        // Figures draws the stats reply, so one day's entry reads as joined key-value pairs:
        // today's UTC date, two created and one completed.
        rule.waitForText("date ${LocalDate.now(ZoneOffset.UTC)} · created 2 · completed 1")
    }

    /**
     * Create shows the token and lists the credential, and Revoke removes it on the server. Export
     * writes the user's data to the app's external files. Finally, a credential revoked elsewhere
     * makes the in-app Revoke show the server's failure text.
     */
    @Test fun meTabCreatesListsAndRevokesACredentialAndExports() {
        val name = signUp()
        launch()
        rule.tab("Me")
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("token: mcp_", substring = true)
        rule.waitForText("Android Agent", substring = true)
        assertEquals(1, Api.mcpCredentials().getJSONArray("credentials").length())
        rule.onNodeWithText("Revoke").performClick()
        rule.waitUntil(10_000) { Api.mcpCredentials().getJSONArray("credentials").length() == 0 }
        rule.onNodeWithText("Export").performClick()
        val f = File(app.getExternalFilesDir(null), "mantou-export.json")
        rule.waitUntil(10_000) { f.exists() }
        assertEquals(name, JSONObject(f.readText()).getJSONObject("user").getString("username"))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Revoke").fetchSemanticsNodes().isEmpty() }   // the revoked row has left
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Revoke")
        Api.revokeMcpCredential(Api.mcpCredentials().getJSONArray("credentials").getJSONObject(0).getString("id"))   // on another device
        rule.onNodeWithText("Revoke").performClick()
        rule.waitForText("撤销失败：credential not found")
    }

    @Test fun syncWorkerRunsASyncThatBringsAQuickAddReminderToTheBackendAndSetsItsAlarm() {
        // Quick add before sign-up: its own sync fails, so the worker's sync pushes the task and its reminder.
        runBlocking { createTaskFromText(app, {}, mutableStateOf(null), mutableStateOf("明天上午9点 Knead 提前15分钟提醒")) }
        signUp()
        // doWork runs the worker synchronously, and nothing is left queued afterwards.
        TestWorkerBuilder<SyncWorker>(app, Executors.newSingleThreadExecutor()).build().doWork()
        assertTrue(runBlocking { app.db.mutations().pending().isEmpty() })
        val export = JSONObject(Api.exportJson())
        val t = export.getJSONArray("tasks").getJSONObject(0)
        val r = export.getJSONArray("reminders").getJSONObject(0)
        assertEquals(listOf("Knead", t.getString("id"), -900), listOf(t.getString("title"), r.getString("task_id"), r.getInt("offset_seconds")))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The alarm fires 15 minutes before the due time: the due time in epoch milliseconds minus
        // 900,000.
        assertEquals(Instant.parse(t.getString("due_at_utc")).toEpochMilli() - 900_000, alarm.triggerAtTime)
    }
}
