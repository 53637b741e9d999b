/*
 * Room queries on the lists table that skip rows with deletedAt set, plus an insert that replaces
 * a row with the same id.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ListDao {
    /**
     * Inbox sorts first (true above false under DESC), then sortOrder ascending.
     */
    @Query("SELECT * FROM lists WHERE deletedAt IS NULL ORDER BY isInbox DESC, sortOrder")
    fun observeAll(): Flow<List<ListEntity>>

    @Query("SELECT * FROM lists WHERE deletedAt IS NULL")
    suspend fun all(): List<ListEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ListEntity)
}
