/*
 * Room DAO for the task table that upserts rows, streams active tasks, looks up tasks by id and
 * lists soft-deleted rows as trash. Active means both deletedAt and archivedAt are null.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(t: TaskEntity)

    /**
     * Pinned tasks come first, then dated tasks by ascending dueAtUtc, then undated tasks; newer
     * createdAt breaks ties.
     */
    @Query("SELECT * FROM task WHERE deletedAt IS NULL AND archivedAt IS NULL ORDER BY pinned DESC, CASE WHEN dueAtUtc IS NULL THEN 1 ELSE 0 END, dueAtUtc ASC, createdAt DESC")
    fun observeAll(): Flow<List<TaskEntity>>

    /**
     * A task is due today if dueAtUtc starts with utcToday or the first ten characters of
     * dueAtLocal equal today.
     */
    @Query("""
        SELECT * FROM task
        WHERE deletedAt IS NULL AND archivedAt IS NULL AND (
            (dueAtUtc IS NOT NULL AND dueAtUtc LIKE :utcToday || '%') OR
            (dueAtLocal IS NOT NULL AND substr(dueAtLocal, 1, 10) = :today)
        )
        ORDER BY pinned DESC, listOrder ASC
    """)
    fun observeToday(today: String, utcToday: String): Flow<List<TaskEntity>>

    @Query("SELECT * FROM task WHERE id=:id")
    suspend fun byId(id: String): TaskEntity?

    @Query("SELECT * FROM task WHERE deletedAt IS NULL AND archivedAt IS NULL")
    suspend fun all(): List<TaskEntity>

    @Query("SELECT * FROM task WHERE deletedAt IS NOT NULL")
    suspend fun trash(): List<TaskEntity>

    /**
     * Removes the row outright, unlike the deletedAt soft deletion that the other queries check.
     */
    @Query("DELETE FROM task WHERE id=:id")
    suspend fun deleteRow(id: String)
}
