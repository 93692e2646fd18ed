package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KVEntryDao {
    @Query("SELECT * FROM kv_entries WHERE `key` = :key")
    suspend fun get(key: String): KVEntry?

    /**
     * An entry with the same key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: KVEntry)

    @Query("DELETE FROM kv_entries WHERE `key` = :key")
    suspend fun delete(key: String)

    @Query("DELETE FROM kv_entries")
    suspend fun deleteAll()

    /**
     * Same rule as KVEntry.isExpired: entries without expiresAt are kept.
     */
    @Query("DELETE FROM kv_entries WHERE expiresAt IS NOT NULL AND expiresAt < :now")
    suspend fun deleteExpiredEntries(now: Long)
}
