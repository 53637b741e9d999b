/*
 * One queued change: a JSON patch to one entity at baseVersion, keyed by mutationId.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "mutations")
data class MutationEntity(
    @PrimaryKey val mutationId: String,
    val entityType: String,
    val entityId: String,
    val baseVersion: Int,
    val patchJson: String,
    val clientTime: String,
)
