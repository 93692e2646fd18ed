package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fendator.capacitor.util.system.TimeHelper

/**
 * One stored entry. When encrypted is true, value holds the Base64 ciphertext, not the plain value.
 * expiresAt is in epoch milliseconds; null means the entry never expires.
 */
@Entity(tableName = "kv_entries")
data class KVEntry(
    @PrimaryKey
    val key: String,
    val value: String,
    val encrypted: Boolean,
    val expiresAt: Long?,
) {
    fun isExpired(): Boolean = expiresAt != null && expiresAt < TimeHelper.now
}
