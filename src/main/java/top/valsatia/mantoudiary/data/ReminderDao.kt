/*
 * Room DAO for the reminders table: reads by task, by enabled flag or all rows.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReminderDao {
    @Query("SELECT * FROM reminders WHERE taskId = :taskId") suspend fun forTask(taskId: String): List<ReminderEntity>
    @Query("SELECT * FROM reminders WHERE enabled = 1") suspend fun enabledAll(): List<ReminderEntity>
    @Query("SELECT * FROM reminders") suspend fun all(): List<ReminderEntity>
    /**
     * REPLACE swaps any row with a conflicting key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(r: ReminderEntity)
}
