/*
 * Defines the Room row kept in the task table, one per task, with every date and time held as
 * text.
 */
package top.valsatia.mantoudiary.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room builds a separate index on each of the four listed columns, so queries that filter or sort
 * by due time, start time, status or update time can use it.
 */
@Entity(
    tableName = "task",
    indices = [Index("dueAtUtc"), Index("startAtUtc"), Index("status"), Index("updatedAt")]
)
/**
 * Every property except id is var, so callers can change a row in place; isPinned maps to the
 * column pinned.
 */
data class TaskEntity(
    @PrimaryKey val id: String,
    var listId: String? = null,
    var title: String,
    var description: String? = null,
    var status: String = "todo",
    var priority: String = "p3",
    @ColumnInfo(name = "pinned") var isPinned: Boolean = false,
    var dueKind: String = "none",
    var dueDateLocal: String? = null,
    var dueAtUtc: String? = null,
    var dueAtLocal: String? = null,
    var timezone: String? = null,
    var startAtUtc: String? = null,
    var completedAt: String? = null,
    // The status the task had before it moved into "completed"; reopening returns to it.
    var statusBeforeCompletion: String? = null,
    var completionNote: String? = null,
    var origin: String = "manual",
    var tags: String = "[]",
    var serverVersion: Int = 0,
    var baseVersion: Int = 0,
    var dirty: Boolean = false,
    var createdAt: String = "",
    var updatedAt: String = "",
    var deletedAt: String? = null,
    var archivedAt: String? = null,
    var listOrder: Int = 0
)
