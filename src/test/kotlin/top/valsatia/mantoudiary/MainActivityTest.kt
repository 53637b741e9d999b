/*
 * UI tests that launch MainActivity under Robolectric at a fixed screen size and drive it through
 * Compose semantics. Most tests first set an access token the backend does not know, so the main
 * screens show while every sync fails. They then check both what is on screen and the stored rows
 * through app.db or stored. launch, tab, waitForText, task and closeLaunched are shared helpers,
 * and closeLaunched runs after each test.
 */
package top.valsatia.mantoudiary

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import top.valsatia.mantoudiary.data.Api
import top.valsatia.mantoudiary.data.Repo
import top.valsatia.mantoudiary.data.decodeTags

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() = closeLaunched()

    /** A token the backend does not know: the screens work offline and every sync fails. */
    private fun offline() { Api.accessToken = "offline" }

    /**
     * Any token at all, even an unknown one, skips the login screen.
     */
    @Test fun loginScreenWithoutTokenMainScreenWithOne() {
        launch().use { rule.onNodeWithText("Log in").assertExists() }
        offline()
        launch().use { rule.onNodeWithText("No tasks for today").assertExists() }
    }

    @Test fun quickAddPutsTheParsedTaskOnTodayAndAllTasks() {
        offline()
        launch()
        rule.onNodeWithText("+").performClick()
        // The parse must give the title, a 15:00 due time, priority P1, the tag 家 and a reminder
        // 900 seconds before the due time. The preview shows the title followed by the other
        // parts.
        rule.onNode(hasSetTextAction()).performTextInput("今天下午3点 买馒头 #家 !! 提前15分钟提醒")
        rule.onNodeWithText("买馒头 · ", substring = true).assertExists()
        rule.onNodeWithText("Save").performClick()
        // The status line counts one task and two queued mutations, which stay queued because sync
        // fails offline.
        rule.waitForText("1 tasks · 2 pending sync")
        for (tab in listOf("Today", "All Tasks")) {
            rule.tab(tab)
            rule.onNodeWithText("买馒头").assertExists()
            rule.onNodeWithText("15:00", substring = true).assertExists()
            rule.onNodeWithText("P1").assertExists()
        }
        val t = runBlocking { app.db.tasks().all().single() }
        assertEquals(listOf("家"), decodeTags(t.tags))
        val r = runBlocking { app.db.reminders().forTask(t.id) }.single()
        assertEquals("due" to -900, r.anchor to r.offsetSeconds)
    }

    @Test fun todayHoldsATimedTaskOnItsLocalDueDay() {
        offline()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))   // 07:00 here is the day before in UTC
        try {
            // 07:00 at +08:00 is 23:00 UTC on the day before, so the task shows under Today only
            // if Today groups tasks by the local due date. The finally block restores the default
            // zone for later tests.
            runBlocking { app.repo.createTask(Repo.TaskFields("Early run", dueKind = "datetime", dueAtUtc = LocalDate.now().atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toString())) }
            launch()
            rule.waitForText("Early run")
        } finally { TimeZone.setDefault(zone) }
    }

    @Test fun todayCircleCompletesAndKeepsTheStatusToReopenTo() {
        offline()
        val t = task("Steam buns", status = "doing")
        launch()
        rule.waitForText("Steam buns")
        // The clickable node inside the task's row is its completion circle.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Steam buns"))).performClick()
        rule.waitForText("Task completed")
        assertEquals("completed", stored(t.id).status)
        assertEquals("doing", stored(t.id).statusBeforeCompletion)
    }

    @Test fun searchFindsByTagAndDescription() {
        offline()
        task("Flour", tags = listOf("shop"))
        val t = task("Yeast")
        runBlocking { app.repo.patchTask(t.id, mapOf("description" to "dry active")) }
        launch()
        rule.tab("Search")
        // Upper-case SHOP finds the tag shop, so matching ignores case. The field is cleared
        // before the description search, because text input appends.
        rule.onNode(hasSetTextAction()).performTextInput("SHOP")
        rule.onNodeWithText("Flour").assertExists()
        rule.onNodeWithText("Yeast").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("active")
        rule.onNodeWithText("Yeast").assertExists()
        rule.onNodeWithText("Flour").assertDoesNotExist()
    }

    /**
     * Takes one task through every detail-sheet action and checks the stored row after each. One
     * Priority tap turns the default p3 into p4. Once completed, the task is opened from Search,
     * and after deletion it is found in the trash on the Me tab.
     */
    @Test fun detailSheetActionsChangeTheStoredTask() {
        offline()
        val t = task("Knead dough")
        launch()
        fun open(tab: String) { rule.tab(tab); rule.waitForText("Knead dough"); rule.onNodeWithText("Knead dough").performClick() }
        open("Today")
        rule.onNode(hasSetTextAction()).performTextInput("ten minutes")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil { stored(t.id).description == "ten minutes" }
        rule.onNodeWithText("Priority").performClick()
        rule.waitUntil { stored(t.id).priority == "p4" }
        open("Today")
        rule.onNodeWithText("Complete").performClick()
        rule.waitUntil { stored(t.id).status == "completed" }
        rule.tab("Search"); rule.waitForText("OK")   // the list holds the completed task
        open("Search")
        rule.onNodeWithText("Reopen").performClick()
        rule.waitUntil { stored(t.id).status == "todo" }
        open("Search")
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil { stored(t.id).deletedAt != null }
        rule.tab("Me")
        rule.waitForText("Knead dough")
        rule.onNodeWithText("Restore").performClick()
        rule.waitUntil { stored(t.id).deletedAt == null }
    }

    @Test fun extrasOpenTheNewTaskSheetAndTheRemindedTask() {
        offline()
        // The new_task extra opens the creation sheet. The task_id extra opens that task's detail
        // sheet, so its title appears twice: in the list and as the sheet heading.
        launch { putExtra("new_task", true) }.use { rule.waitForText("New task") }
        val t = task("Proof the dough")
        launch { putExtra("task_id", t.id) }.use { rule.waitForText("Complete"); rule.onAllNodesWithText("Proof the dough").assertCountEquals(2) }
    }
}
