/*
 * Room entity for the reminders table; each row points at a task through taskId and is
 * soft-deleted by setting deletedAt.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults give an enabled reminder with a zero offset that is delivered locally and not by email.
 */
@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey val id: String,
    var taskId: String,
    var anchor: String = "due",
    var offsetSeconds: Int = 0,
    var absoluteAtUtc: String? = null,
    var snoozedUntil: String? = null,
    var enabled: Boolean = true,
    var channelLocal: Boolean = true,
    var channelEmail: Boolean = false,
    var serverVersion: Int = 0,
    var deletedAt: String? = null
)
