package com.fendator.capacitor.plugin.kvStore.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [KVEntry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun kvEntryDao(): KVEntryDao

    companion object {
        private const val DATABASE_NAME = "kv_store.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process, built on the application context.
         */
        operator fun invoke(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME,
                ).build().also { instance = it }
            }
    }
}
