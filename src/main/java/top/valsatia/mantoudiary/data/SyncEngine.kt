/*
 * Sends queued local edits to the server and pulls server changes into the local task, list and
 * reminder tables. syncAll calls push first, which sends every pending mutation in one batch and
 * removes those the server's results mark as finished. It then pages through server changes from a
 * stored cursor, and applyChanges routes each change by entity type. The cursor is saved after
 * each page. Task merges read the pending queue, so entries that push has already dropped no
 * longer protect local field values.
 */
package top.valsatia.mantoudiary.data

import android.content.Context
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 离线优先同步引擎。
 *
 * 推送：push() 把积压的 mutation 批量上推；服务端已接收、报冲突或实体已删除/已不存在的条目从积压中丢弃。
 * 拉取：syncAll() 用 cursor 分页拉服务端变更并写入本地缓存。
 * 冲突：本地有未同步修改的任务，积压 patch 涉及的字段保留本地值，其余字段取服务端值。
 */
class SyncEngine(private val ctx: Context, private val db: MantouDb) {
    /**
     * Returns 0 until a cursor has been saved, and that value is what the first Api.syncPull call
     * receives.
     */
    private fun prefsCursor(): Long =
        ctx.getSharedPreferences("mantou_sync", Context.MODE_PRIVATE).getLong("cursor", 0L)
    /**
     * apply() writes to disk in the background, but a later prefsCursor call sees the new value at
     * once.
     */
    private fun savePrefsCursor(v: Long) =
        ctx.getSharedPreferences("mantou_sync", Context.MODE_PRIVATE).edit().putLong("cursor", v).apply()

    /** Push all pending mutations. Returns number of pending mutations sent. */
    suspend fun push(): Int = withContext(Dispatchers.IO) {
        val dao = db.mutations()
        val pending = dao.pending()
        // With an empty queue no network call is made.
        if (pending.isEmpty()) return@withContext 0
        val arr = JSONArray()
        for (m in pending) {
            arr.put(
                JSONObject()
                    .put("mutation_id", m.mutationId)
                    .put("entity_type", m.entityType)
                    .put("entity_id", m.entityId)
                    .put("base_version", m.baseVersion)
                    .put("patch", JSONObject(m.patchJson))
                    .put("client_time", m.clientTime)
            )
        }
        // Results are matched by mutation_id, not by position in the array.
        val resp = Api.syncPush(arr)
        val results = resp.getJSONArray("results")
        val drop = mutableListOf<String>()
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            val id = r.getString("mutation_id")
            val status = r.optString("status")
            // Applied and duplicate entries are dropped, as is any conflict and any result with
            // SYNC_ENTITY_DELETED whatever its status. A rejected entry is dropped only with
            // SYNC_ENTITY_GONE. Every other result, and any mutation missing from results, stays
            // queued and is resent by the next push.
            when {
                status in setOf("applied", "duplicate") -> drop += id
                status == "conflict" || r.optString("error_code") == "SYNC_ENTITY_DELETED" -> drop += id
                status == "rejected" && r.optString("error_code") == "SYNC_ENTITY_GONE" -> drop += id
            }
        }
        if (drop.isNotEmpty()) dao.drop(drop)
        // Counts what was sent, not what was dropped: with 5 pending and 3 applied this returns 5
        // and leaves 2 queued.
        pending.size
    }

    /** Apply pulled changes to the local cache. */
    suspend fun applyChanges(changes: JSONArray) = withContext(Dispatchers.IO) {
        for (i in 0 until changes.length()) {
            val ch = changes.getJSONObject(i)
            // Unknown entity types are skipped without error.
            when (ch.getString("entity_type")) {
                "task" -> applyTask(ch)
                "list" -> applyList(ch)
                "reminder" -> applyReminder(ch)
            }
        }
    }

    /**
     * A non-null error marks a failed run; pushed and pulled are then 0 even if the push had
     * already succeeded.
     */
    data class Result(val pushed: Int, val pulled: Int, val error: String? = null)

    /** 一次完整同步：先推再拉（最多 20 页，直到没有 has_more）。 */
    suspend fun syncAll(): Result = withContext(Dispatchers.IO) {
        try {
            val pushed = push()
            var pulled = 0
            var cursor = prefsCursor()
            // At most 20 pages per run; any further changes wait for the next syncAll.
            for (page in 0 until 20) {
                val resp = Api.syncPull(cursor)
                val changes = resp.getJSONArray("changes")
                applyChanges(changes)
                // A response without a cursor keeps the old one, so the next page asks from the
                // same point.
                cursor = resp.optLong("cursor", cursor)
                pulled += changes.length()
                // Saving after every page keeps earlier pages' progress if a later page throws.
                savePrefsCursor(cursor)
                if (!resp.optBoolean("has_more", false)) break
            }
            Result(pushed, pulled)
        } catch (e: Exception) {
            // Any exception from push, the pull or the local writes ends up here.
            Result(0, 0, e.message ?: "同步失败")
        }
    }

    private suspend fun applyTask(c: JSONObject) {
        val id = c.getString("entity_id")
        val op = c.getString("op")
        val local = db.tasks().byId(id)
        if (op == "delete") {
            // Uses the server's deleted_at, falling back to the device's current time.
            val del = c.optJSONObject("data")?.optString("deleted_at").nullIfEmpty() ?: OffsetDateTime.now().toString()
            // 墓碑仍需落盘（清 dirty 并记 deleted_at）。
            val base = local ?: TaskEntity(id, title = "")
            // An unknown task still gets a row with an empty title. Clearing dirty leaves its
            // queued mutations in place.
            db.tasks().upsert(base.copy(dirty = false, deletedAt = del))
            return
        }
        // A non-delete change without data throws, which aborts the rest of the pull.
        val d = c.getJSONObject("data")
        val serverTask = TaskEntity(
            id = id,
            listId = d.optString("list_id").nullIfEmpty(),
            title = d.getString("title"),
            description = d.optString("description").nullIfEmpty(),
            status = d.optString("status", "todo"),
            priority = d.optString("priority", "p3"),
            isPinned = d.optBoolean("is_pinned", false),
            dueKind = d.optString("due_kind", "none"),
            dueDateLocal = d.optString("due_date_local").nullIfEmpty(),
            dueAtUtc = d.optString("due_at_utc").nullIfEmpty(),
            timezone = d.optString("timezone").nullIfEmpty(),
            completedAt = d.optString("completed_at").nullIfEmpty(),
            completionNote = d.optString("completion_note").nullIfEmpty(),
            origin = d.optString("origin", "manual"),
            tags = d.optJSONArray("tags")?.toString() ?: "[]",
            serverVersion = c.optInt("server_version", 1),
            createdAt = d.optString("created_at"),
            updatedAt = d.optString("updated_at"),
            deletedAt = d.optString("deleted_at").nullIfEmpty()
        )
        // 本地有未同步修改时：积压 patch 涉及的字段保留本地值，其余取服务端值，并保持 dirty。
        if (local != null && local.dirty) {
            // The set is the union of keys over all pending patches for this task. For example,
            // patches {title} and {status, tags} keep those three local values while the server's
            // priority wins.
            val keep = mutablePathsForTask(id)
            // Only these nine fields can keep local values. Every other field, such as listId,
            // isPinned, completedAt and serverVersion, always comes from the server.
            val merged = serverTask.copy(
                title = if (keep.contains("title")) local.title else serverTask.title,
                description = if (keep.contains("description")) local.description else serverTask.description,
                status = if (keep.contains("status")) local.status else serverTask.status,
                dueKind = if (keep.contains("due_kind")) local.dueKind else serverTask.dueKind,
                dueDateLocal = if (keep.contains("due_date_local")) local.dueDateLocal else serverTask.dueDateLocal,
                dueAtUtc = if (keep.contains("due_at_utc")) local.dueAtUtc else serverTask.dueAtUtc,
                completionNote = if (keep.contains("completion_note")) local.completionNote else serverTask.completionNote,
                tags = if (keep.contains("tags")) local.tags else serverTask.tags,
                priority = if (keep.contains("priority")) local.priority else serverTask.priority,
                dirty = true
            )
            db.tasks().upsert(merged)
        } else {
            db.tasks().upsert(serverTask)
        }
    }

    /** 该任务积压 patch 中涉及的字段集合，这些字段保留本地值。 */
    private suspend fun mutablePathsForTask(taskId: String): Set<String> {
        val keys = mutableSetOf<String>()
        // Keys are compared in the patch's own snake_case names, such as due_kind, which is why
        // the merge checks those spellings.
        for (m in db.mutations().pending()) {
            if (m.entityType != "task" || m.entityId != taskId) continue
            val patch = JSONObject(m.patchJson)
            val it = patch.keys()
            while (it.hasNext()) keys.add(it.next())
        }
        return keys
    }

    private suspend fun applyList(c: JSONObject) {
        // A delete marks the local list row deleted, so it leaves the lists.
        if (c.getString("op") == "delete") {
            val del = c.optJSONObject("data")?.optString("deleted_at").nullIfEmpty() ?: OffsetDateTime.now().toString()
            // Loads every list and searches them in memory; an id with no local row is ignored.
            db.lists().all().find { it.id == c.getString("entity_id") }?.let { db.lists().upsert(it.copy(deletedAt = del)) }
            return
        }
        val d = c.getJSONObject("data")
        // The row id comes from data.id, not from entity_id as it does for tasks.
        db.lists().upsert(
            ListEntity(
                id = d.getString("id"),
                name = d.getString("name"),
                icon = d.optString("icon", "folder"),
                sortOrder = d.optDouble("sort_order", 0.0).toFloat(),
                isInbox = d.optBoolean("is_inbox", false),
                serverVersion = c.optInt("server_version", 1)
            )
        )
    }

    private suspend fun applyReminder(c: JSONObject) {
        // A change without data returns here before op is checked.
        val d = c.optJSONObject("data") ?: return
        // Reminder deletes leave the local row untouched.
        if (c.getString("op") == "delete") return
        db.reminders().upsert(
            ReminderEntity(
                id = d.getString("id"),
                taskId = d.getString("task_id"),
                anchor = d.optString("anchor", "due"),
                offsetSeconds = d.optInt("offset_seconds", 0),
                absoluteAtUtc = d.optString("absolute_at_utc").nullIfEmpty(),
                snoozedUntil = d.optString("snoozed_until").nullIfEmpty(),
                enabled = d.optBoolean("enabled", true),
                channelLocal = d.optBoolean("channel_local", true),
                channelEmail = d.optBoolean("channel_email", false),
                serverVersion = c.optInt("server_version", 1)
            )
        )
    }
}
