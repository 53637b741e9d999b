/*
 * Queues changes: add appends, pending reads the oldest by clientTime text order, drop deletes by
 * id, and observeCount streams the queue size.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface MutationDao {
    /**
     * A duplicate mutationId makes the insert abort.
     */
    @Insert suspend fun add(m: MutationEntity)
    @Query("SELECT * FROM mutations ORDER BY clientTime LIMIT :limit") suspend fun pending(limit: Int = 200): List<MutationEntity>
    @Query("DELETE FROM mutations WHERE mutationId IN (:ids)") suspend fun drop(ids: List<String>)
    @Query("SELECT COUNT(*) FROM mutations") fun observeCount(): Flow<Int>
}
