/*
 * Keeps the local database and an outgoing mutation queue in step: every write first changes a
 * local row, then adds a MutationEntity with the entity kind, id, base version, JSON payload and a
 * timestamp. Tasks are written through createTask and patchTask, which share enqueueTaskPatch.
 * Deletes, restores and reminder changes build their payloads inline. The observe functions expose
 * live flows of tasks, lists and the queue size.
 */
package top.valsatia.mantoudiary.data

import android.content.Context
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

class Repo(private val ctx: Context, private val db: MantouDb) {
    fun observeTasks(): Flow<List<TaskEntity>> = db.tasks().observeAll()
    fun observeLists(): Flow<List<ListEntity>> = db.lists().observeAll()
    fun observeMutationCount(): Flow<Int> = db.mutations().observeCount()

    suspend fun ensureInbox() {
        // Reads every list on each call and inserts only when none has isInbox set, so repeated
        // calls add no second inbox.
        if (db.lists().all().none { it.isInbox }) {
            db.lists().upsert(ListEntity(UUID.randomUUID().toString(), "Inbox", "inbox", "peach", 0f, true, 1))
        }
    }

    data class TaskFields(
        val title: String,
        val description: String? = null,
        val status: String? = null,
        val priority: String? = null,
        val listId: String? = null,
        val dueKind: String? = null,
        val dueDateLocal: String? = null,
        val dueAtUtc: String? = null,
        val timezone: String? = null,
        val tags: List<String> = emptyList(),
        val isPinned: Boolean = false,
        val origin: String? = null
    )

    /**
     * Keys queued for a new task. Each key needs a branch in enqueueTaskPatch's when, or it is
     * sent as null; origin is not listed, so it stays local.
     */
    private val createFields = setOf("title", "description", "status", "priority", "list_id",
        "due_kind", "due_date_local", "due_at_utc", "timezone", "tags", "is_pinned")

    suspend fun createTask(f: TaskFields): TaskEntity {
        val now = Nlp.nowIso()
        val t = TaskEntity(
            id = UUID.randomUUID().toString(),
            listId = f.listId, title = f.title, description = f.description,
            status = f.status ?: "todo", priority = f.priority ?: "p3",
            isPinned = f.isPinned, dueKind = f.dueKind ?: "none",
            dueDateLocal = f.dueDateLocal, dueAtUtc = f.dueAtUtc, timezone = f.timezone,
            origin = f.origin ?: "manual",
            tags = encodeTags(f.tags), serverVersion = 0, baseVersion = 0,
            dirty = true, createdAt = now, updatedAt = now
        )
        db.tasks().upsert(t)
        enqueueTaskPatch(t, createFields, baseVersion = 0)
        return t
    }

    suspend fun patchTask(id: String, patch: Map<String, Any?>) {
        // An unknown id returns silently and queues nothing.
        val t = db.tasks().byId(id) ?: return
        val before = t.serverVersion
        // apply locally
        val updated = applyPatch(t.copy(), patch)
        // completedAt is stamped only the first time; completing an already completed task keeps
        // its earlier time.
        if (updated.status == "completed" && t.completedAt == null) updated.completedAt = Nlp.nowIso()
        if (updated.status == "completed" && t.status != "completed") updated.statusBeforeCompletion = t.status
        // Any explicit non-completed status clears completedAt; a patch without a status key
        // leaves it untouched. The queued payload is the patch as given, so completedAt and
        // statusBeforeCompletion set here stay local unless the patch names them.
        if (patch.containsKey("status") && patch["status"] != "completed") updated.completedAt = null
        updated.updatedAt = Nlp.nowIso()
        updated.dirty = true
        // Records the server version this edit was made against. For example, serverVersion 5
        // gives baseVersion 5 on both the row and the mutation.
        updated.baseVersion = before
        db.tasks().upsert(updated)
        enqueueTaskPatch(updated, patch.keys, baseVersion = before, explicitPatch = patch)
    }

    suspend fun complete(id: String, note: String?) {
        val p = mutableMapOf<String, Any?>("status" to "completed")
        if (note != null) p["completion_note"] = note
        patchTask(id, p)
    }

    suspend fun reopen(id: String) = patchTask(id, mapOf("status" to "todo"))

    suspend fun softDelete(id: String) {
        val t = db.tasks().byId(id) ?: return
        val before = t.serverVersion
        val ts = Nlp.nowIso()
        // The row is kept and marked with deletedAt; updatedAt and deletedAt share one timestamp.
        db.tasks().upsert(t.copy(dirty = true, baseVersion = before, updatedAt = ts, deletedAt = ts))
        db.mutations().add(MutationEntity(UUID.randomUUID().toString(), "task", id, before,
            JSONObject().put("deleted", true).put("deleted_at", ts).toString(), Nlp.nowIso()))
    }

    suspend fun restore(id: String) {
        val t = db.tasks().byId(id) ?: return
        val before = t.serverVersion
        db.tasks().upsert(t.copy(dirty = true, baseVersion = before, deletedAt = null))
        db.mutations().add(MutationEntity(UUID.randomUUID().toString(), "task", id, before,
            JSONObject().put("deleted", false).toString(), Nlp.nowIso()))
    }

    suspend fun snooze(taskId: String, reminderId: String, minutes: Int) {
        val r = db.reminders().forTask(taskId).firstOrNull { it.id == reminderId } ?: return
        // 60L makes the product Long, so large minute counts do not overflow Int.
        val until = Instant.now().plusSeconds(minutes * 60L).toString()
        // The local row's version goes up by one while the mutation carries the old one: version 3
        // stores 4 and queues base 3.
        db.reminders().upsert(r.copy(snoozedUntil = until, serverVersion = r.serverVersion + 1))
        db.mutations().add(MutationEntity(UUID.randomUUID().toString(), "reminder", reminderId,
            r.serverVersion, JSONObject().put("snoozed_until", until).toString(), Nlp.nowIso()))
    }

    /** A new reminder of a task, queued with base version 0 under the keys SyncEngine.applyReminder reads. */
    suspend fun addReminder(taskId: String, offsetSeconds: Int) {
        // Anchor, enabled and channel values come from ReminderEntity's defaults and are read back
        // from r, so the payload matches the stored row.
        val r = ReminderEntity(UUID.randomUUID().toString(), taskId, offsetSeconds = offsetSeconds)
        db.reminders().upsert(r)
        db.mutations().add(MutationEntity(UUID.randomUUID().toString(), "reminder", r.id, 0,
            JSONObject().put("task_id", taskId).put("anchor", r.anchor).put("offset_seconds", offsetSeconds).put("enabled", r.enabled)
                .put("channel_local", r.channelLocal).put("channel_email", r.channelEmail).toString(), Nlp.nowIso()))
    }

    private suspend fun enqueueTaskPatch(
        t: TaskEntity, fields: Collection<String>, baseVersion: Int, explicitPatch: Map<String, Any?>? = null
    ) {
        val payload = JSONObject()
        if (explicitPatch != null) {
            // A null is stored as JSONObject.NULL, so the key is sent as an explicit null instead
            // of being dropped.
            for ((k, v) in explicitPatch) payload.put(k, v ?: JSONObject.NULL)
            // The raw list from the patch is replaced by an array built from the tags already
            // encoded on t.
            if (explicitPatch.containsKey("tags")) payload.put("tags", JSONArray(decodeTags(t.tags)))
        } else {
            for (k in fields) {
                val v: Any? = when (k) {
                    "title" -> t.title; "description" -> t.description; "status" -> t.status
                    "priority" -> t.priority; "list_id" -> t.listId; "due_kind" -> t.dueKind
                    "due_date_local" -> t.dueDateLocal; "due_at_utc" -> t.dueAtUtc
                    "timezone" -> t.timezone; "completion_note" -> t.completionNote
                    "is_pinned" -> t.isPinned; "tags" -> JSONArray(decodeTags(t.tags))
                    else -> null
                }
                // A key with no branch above is sent as null.
                payload.put(k, v ?: JSONObject.NULL)
            }
        }
        db.mutations().add(MutationEntity(
            UUID.randomUUID().toString(), "task", t.id, baseVersion,
            payload.toString(), Nlp.nowIso()
        ))
    }

    private fun applyPatch(t: TaskEntity, patch: Map<String, Any?>): TaskEntity {
        // Keys not listed are ignored locally but are still queued, because enqueueTaskPatch
        // copies the whole patch. A value of the wrong type throws ClassCastException.
        for ((k, v) in patch) when (k) {
            "title" -> t.title = v as String
            "description" -> t.description = v as String?
            "status" -> t.status = v as String
            "priority" -> t.priority = v as String
            "list_id" -> t.listId = v as String?
            "due_kind" -> t.dueKind = v as String
            "due_date_local" -> t.dueDateLocal = v as String?
            "due_at_utc" -> t.dueAtUtc = v as String?
            "timezone" -> t.timezone = v as String?
            "completion_note" -> t.completionNote = v as String?
            "completed_at" -> t.completedAt = v as String?
            "is_pinned" -> t.isPinned = v as Boolean
            "tags" -> {
                // Element types are not checked by this cast; a non-String element fails only when
                // encodeTags reads it.
                @Suppress("UNCHECKED_CAST")
                val tags = v as List<String>
                t.tags = encodeTags(tags)
            }
        }
        return t
    }
}
