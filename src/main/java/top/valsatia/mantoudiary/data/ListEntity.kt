/*
 * Room row of the lists table; a non-null deletedAt hides it from every ListDao query.
 */
package top.valsatia.mantoudiary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lists")
data class ListEntity(
    @PrimaryKey val id: String,
    var name: String,
    var icon: String = "folder",
    var colorToken: String = "peach",
    var sortOrder: Float = 0f,
    var isInbox: Boolean = false,
    var serverVersion: Int = 0,
    var deletedAt: String? = null,
)
