/*
 * Room database holding the task, list, reminder and mutation tables, opened once per process.
 * get() uses double-checked locking on the volatile instance, and the application context keeps an
 * Activity from being held by the singleton.
 */
package top.valsatia.mantoudiary.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONArray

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
                // A database of an older version is rebuilt empty, and the sync cursor starts over so
                // the next pull brings the user's data back.
                .fallbackToDestructiveMigration()
                .addCallback(object : Callback() {
                    // Runs only when a destructive migration wipes the tables, removing the saved
                    // cursor from the mantou_sync preferences.
                    override fun onDestructiveMigration(db: SupportSQLiteDatabase) =
                        ctx.applicationContext.getSharedPreferences("mantou_sync", Context.MODE_PRIVATE).edit().remove("cursor").apply()
                })
                .build().also { inst = it }
        }
    }
}

/**
 * Tags live in one text column as a JSON array, e.g. listOf("a", "b") is stored as ["a","b"].
 */
fun encodeTags(tags: List<String>): String = JSONArray(tags).toString()
/**
 * Malformed JSON yields an empty list instead of failing the read.
 */
fun decodeTags(json: String): List<String> = try {
    val arr = JSONArray(json); (0 until arr.length()).map { arr.getString(it) }
} catch (e: Exception) { emptyList() }
