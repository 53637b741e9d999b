package top.valsatia.mantoudiary.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TaskEntity::class, ListEntity::class, ReminderEntity::class, MutationEntity::class], version = 2, exportSchema = false)
abstract class MantouDb : RoomDatabase() {
    abstract fun tasks(): TaskDao
    abstract fun lists(): ListDao
    abstract fun reminders(): ReminderDao
    abstract fun mutations(): MutationDao

    companion object {
        @Volatile private var inst: MantouDb? = null
        fun get(ctx: Context): MantouDb = inst ?: synchronized(this) {
            inst ?: Room.databaseBuilder(ctx.applicationContext, MantouDb::class.java, "mantou.db")
                .build().also { inst = it }
        }
    }
}
