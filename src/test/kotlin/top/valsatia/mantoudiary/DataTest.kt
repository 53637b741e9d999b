/*
 * Exercises the data layer through the running app: Repo's local writes and the mutations they
 * queue, the sync engine's push, paged pull and merge of pulled changes, the reset of an old
 * database, and Api's errors and token refresh. The helpers read the pending queue and decode the
 * patch JSON of one entity. change builds one pulled record in the shape applyChanges reads.
 * Online cases first create a fresh account with signUp; the others touch local rows only.
 */
package top.valsatia.mantoudiary

import android.database.sqlite.SQLiteDatabase
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import top.valsatia.mantoudiary.data.Api
import top.valsatia.mantoudiary.data.ListEntity
import top.valsatia.mantoudiary.data.MantouDb
import top.valsatia.mantoudiary.data.MutationEntity
import top.valsatia.mantoudiary.data.Nlp
import top.valsatia.mantoudiary.data.ReminderEntity
import top.valsatia.mantoudiary.data.Repo

/** The rules of Repo, SyncEngine and Api that the jobs rest on. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    private val repo get() = app.repo
    private fun queued() = runBlocking { app.db.mutations().pending() }
    /**
     * Decodes only the queued patches of one entity, in queue order.
     */
    private fun patches(id: String) = queued().filter { it.entityId == id }.map { JSONObject(it.patchJson) }
    /**
     * server_version is fixed at 5, so a merge can be checked against that number.
     */
    private fun change(type: String, id: String, op: String, data: JSONObject?) =
        JSONObject().put("entity_type", type).put("entity_id", id).put("op", op).put("server_version", 5).put("data", data)

    @Test fun createTaskQueuesEveryFieldWithNullsAndTagsAsAList() = runBlocking {
        val t = repo.createTask(Repo.TaskFields("Buy", tags = listOf("a", "b"), isPinned = true))
        assertEquals(0, queued().single { it.entityId == t.id }.baseVersion)
        val p = patches(t.id).single()
        assertEquals(setOf("title", "description", "status", "priority", "list_id", "due_kind", "due_date_local", "due_at_utc", "timezone", "tags", "is_pinned"), p.keys().asSequence().toSet())
        assertTrue(p.isNull("description"))
        assertEquals("""["a","b"]""", p.getJSONArray("tags").toString())
        assertEquals(listOf("todo", "p3", "none"), listOf(p.get("status"), p.get("priority"), p.get("due_kind")))
    }

    /**
     * The server version is forced to 3 first, so every later mutation should carry base 3.
     * Completing records the prior status doing. A second status of completed keeps the first
     * completedAt and statusBeforeCompletion, and reopen clears completedAt.
     */
    @Test fun patchTaskStampsCompletionOnceAndQueuesItsBaseVersion() = runBlocking {
        val t = repo.createTask(Repo.TaskFields("Buy", status = "doing"))
        app.db.tasks().upsert(stored(t.id).copy(serverVersion = 3))
        repo.complete(t.id, "well done")
        val done = stored(t.id)
        assertEquals(listOf<Any?>("doing", 3, true), listOf(done.statusBeforeCompletion, done.baseVersion, done.dirty))
        repo.patchTask(t.id, mapOf("status" to "completed"))
        repo.patchTask(t.id, mapOf("description" to null, "tags" to listOf("x")))
        assertEquals(done.completedAt!!, stored(t.id).completedAt)
        assertEquals("doing", stored(t.id).statusBeforeCompletion)
        repo.reopen(t.id)
        assertNull(stored(t.id).completedAt)
        // drop(1) skips the create mutation with base 0. The other four (complete, two patches and
        // reopen) each carry 3.
        assertEquals(List(4) { 3 }, queued().filter { it.entityId == t.id }.drop(1).map { it.baseVersion })
        val ps = patches(t.id)
        assertEquals("well done", ps.single { it.has("completion_note") }.getString("completion_note"))
        // This is the second patch: a null description is queued as an explicit null, not left
        // out.
        val cleared = ps.single { it.has("tags") && it.has("description") && !it.has("title") }
        assertTrue(cleared.isNull("description"))
        assertEquals("""["x"]""", cleared.getJSONArray("tags").toString())
    }

    /**
     * Delete queues deleted true with the stored timestamp, and restore queues deleted false
     * without one. Snoozing 15 minutes bumps the local reminder version from 2 to 3 but queues
     * base 2. The 14-minute bound leaves slack for elapsed time.
     */
    @Test fun softDeleteRestoreAndSnoozeQueueTheirPayloads() = runBlocking {
        val t = repo.createTask(Repo.TaskFields("Buy"))
        repo.softDelete(t.id)
        val deletedAt = stored(t.id).deletedAt!!
        repo.restore(t.id)
        assertNull(stored(t.id).deletedAt)
        val ps = patches(t.id)
        assertTrue(ps.any { it.optBoolean("deleted") && it.getString("deleted_at") == deletedAt })
        assertTrue(ps.any { it.has("deleted") && !it.getBoolean("deleted") && !it.has("deleted_at") })
        app.db.reminders().upsert(ReminderEntity("r", t.id, serverVersion = 2))
        repo.snooze(t.id, "r", 15)
        val r = app.db.reminders().forTask(t.id).single()
        assertEquals(3, r.serverVersion)
        assertTrue(Instant.parse(r.snoozedUntil).isAfter(Instant.now().plusSeconds(14 * 60)))
        val m = queued().single { it.entityType == "reminder" }
        assertEquals(2 to r.snoozedUntil, m.baseVersion to JSONObject(m.patchJson).getString("snoozed_until"))
    }

    /**
     * Pushes five queued mutations that the server settles in different ways, and expects only the
     * one rejected for another reason to stay queued. applied is kept so it can be queued again as
     * a duplicate.
     */
    @Test fun pushDropsSettledResultsAndKeepsTheRest() = runBlocking {
        val name = signUp()
        val a = repo.createTask(Repo.TaskFields("A")); val b = repo.createTask(Repo.TaskFields("B"))
        val applied = queued().first()
        assertNull(app.sync.syncAll().error)
        val mine = Api.accessToken to Api.refreshToken
        Api.login(app, name, "secret")   // another device renames A
        Api.syncPush(JSONArray().put(JSONObject().put("mutation_id", "other").put("entity_type", "task").put("entity_id", a.id).put("base_version", 1)
            .put("patch", JSONObject().put("title", "A2")).put("client_time", Nlp.nowIso())))
        // This device's own token pair is put back, so later pushes come from it.
        Api.accessToken = mine.first; Api.refreshToken = mine.second
        repo.softDelete(b.id); app.sync.push()
        repo.patchTask(a.id, mapOf("title" to "A1"))                       // conflict
        repo.patchTask(b.id, mapOf("title" to "B1"))                       // SYNC_ENTITY_DELETED
        app.db.mutations().add(MutationEntity("gone", "task", "nope", 1, "{}", Nlp.nowIso()))   // SYNC_ENTITY_GONE
        app.db.mutations().add(applied)                                    // duplicate
        repo.patchTask(a.id, mapOf("priority" to "p9"))                    // rejected for another reason: stays
        // push reports all five sent. Afterwards only the p9 patch is still pending.
        assertEquals(5, app.sync.push())
        assertEquals(listOf("p9"), queued().map { JSONObject(it.patchJson).getString("priority") })
        app.sync.syncAll()
        // The server's rename wins over the dropped conflicting A1, while the still-queued local
        // priority p9 stays.
        assertEquals("A2" to "p9", stored(a.id).let { it.title to it.priority })
    }

    /**
     * Ten thousand AI tasks plus the inbox make 10,001 changes. The first sync stops at 10,000,
     * the second fetches the last one from the saved cursor, and the third finds nothing. The
     * inbox is a list, so the task table holds 10,000.
     */
    @Test fun pullPagesByCursorUntilNoMore() = runBlocking {
        signUp()
        Api.saveAiTasks(JSONArray((1..10_000).map { JSONObject().put("title", "t$it") }))
        assertEquals(10_000, app.sync.syncAll().pulled)   // 20 pages of 500 at most: the inbox and 9999 tasks
        assertEquals(1, app.sync.syncAll().pulled)        // the rest, from the saved cursor
        assertEquals(10_000, app.db.tasks().all().size)
        assertEquals(0, app.sync.syncAll().pulled)
    }

    @Test fun pulledChangesMergeDirtyTasksAndApplyDeletes() = runBlocking {
        val t = repo.createTask(Repo.TaskFields("mine", priority = "p2"))
        // The queue is emptied first, so the title patch is the task's only local change.
        app.db.mutations().drop(queued().map { it.mutationId })
        repo.patchTask(t.id, mapOf("title" to "mine2"))
        val server = JSONObject().put("title", "theirs").put("priority", "p1").put("description", "d").put("tags", JSONArray(listOf("s")))
        app.sync.applyChanges(JSONArray().put(change("task", t.id, "upsert", server)))
        val m = stored(t.id)
        // The dirty task keeps its locally changed title but takes the server's other fields and
        // version 5, and it stays dirty.
        assertEquals(listOf<Any?>("mine2", "p1", "d", """["s"]""", 5, true), listOf(m.title, m.priority, m.description, m.tags, m.serverVersion, m.dirty))
        app.db.lists().upsert(ListEntity("l", "Work")); app.db.reminders().upsert(ReminderEntity("r", t.id))
        // Among the deletes, the task takes the server's deleted_at and is no longer dirty, an
        // unknown id leaves a tombstone row, and the list row is removed.
        app.sync.applyChanges(JSONArray().put(change("task", t.id, "delete", JSONObject().put("deleted_at", "2026-01-01T00:00:00Z")))
            .put(change("task", "ghost", "delete", null)).put(change("list", "l", "delete", null)).put(change("reminder", "r", "delete", JSONObject().put("id", "r"))))
        assertEquals("2026-01-01T00:00:00Z" to false, stored(t.id).let { it.deletedAt to it.dirty })
        assertNotNull(stored("ghost").deletedAt)
        assertTrue(app.db.lists().all().none { it.id == "l" })
        assertEquals(1, app.db.reminders().all().size)
    }

    /**
     * Replaces the database file with an empty one at version 1 and stores a cursor of 7. It then
     * clears the MantouDb singleton by reflection so get opens the file anew. The open yields no
     * tasks and the cursor returns to 0, so the next pull starts over.
     */
    @Test fun aVersion1DatabaseOpensEmptyAndTheNextPullStartsOver() = runBlocking {
        idleApp(); app.db.close(); app.deleteDatabase("mantou.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mantou.db"), null).apply { version = 1; close() }
        app.getSharedPreferences("mantou_sync", 0).edit().putLong("cursor", 7).commit()
        MantouDb::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        assertEquals(0, MantouDb.get(app).tasks().all().size)
        assertEquals(0L, app.getSharedPreferences("mantou_sync", 0).getLong("cursor", 0))
    }

    /**
     * With an access token the backend rejects, syncAll returns the error text and reports zero
     * pushed and zero pulled, even though a mutation is queued.
     */
    @Test fun aFailedSyncReportsItsErrorWithZeroCounts() = runBlocking {
        repo.createTask(Repo.TaskFields("A"))
        Api.accessToken = "bad"
        val r = app.sync.syncAll()
        assertEquals(0 to 0, r.pushed to r.pulled)
        assertEquals("access token invalid or expired", r.error)
    }

    /**
     * A wrong password maps the body's code, the status and the message onto ApiError. An expired
     * access token is refreshed once and the call succeeds, and loadTokens then returns the
     * rotated pair, so that pair was stored. With both tokens bad, the 401 reaches the caller.
     */
    @Test fun apiErrorsCarryTheBodysCodeAndA401RefreshesOnce() {
        val name = signUp()
        val e = assertThrows(Api.ApiError::class.java) { Api.login(app, name, "nope") }
        assertEquals(listOf<Any?>("AUTH_INVALID_CREDENTIALS", 401, "wrong username or password"), listOf(e.code, e.status, e.message))
        Api.accessToken = "expired"
        Api.usage()
        assertNotEquals("expired", Api.accessToken)
        val rotated = Api.accessToken to Api.refreshToken
        Api.loadTokens(app)                                    // a restart keeps the rotated tokens
        assertEquals(rotated, Api.accessToken to Api.refreshToken)
        Api.accessToken = "expired"; Api.refreshToken = "stale"
        assertEquals(401, assertThrows(Api.ApiError::class.java) { Api.usage() }.status)
    }
}
