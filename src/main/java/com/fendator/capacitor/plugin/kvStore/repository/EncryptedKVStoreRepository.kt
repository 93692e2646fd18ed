/*
 * Stores string entries through the DAO, encrypting a value only when asked, and reports each
 * outcome as an OperationResult rather than throwing. Reads check expiry before any decryption,
 * and writes encrypt before inserting. The cryptography repository is built lazily, so a
 * plaintext-only caller never builds it.
 */
package com.fendator.capacitor.plugin.kvStore.repository

import android.content.Context
import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import com.fendator.capacitor.plugin.kvStore.db.KVEntry
import com.fendator.capacitor.plugin.kvStore.db.KVEntryDao
import com.fendator.capacitor.util.system.TimeHelper

/**
 * It encrypts the values of the entries but the keys and flags are stored in cleartext.
 */
class EncryptedKVStoreRepository(
  private val kvEntryDao: KVEntryDao,
) {
  // created on first use
  private val cryptoRepo by lazy { CryptographyRepository.build() }

  /**
   * A missing entry gives not-found, because the run block itself never yields null. An expired
   * entry gives an error even though it is still stored.
   */
  suspend fun get(key: String) =
    kvEntryDao.get(key)?.run {
      if (isExpired()) {
        OperationResult.Error(ERROR_ENTRY_EXPIRED)
      } else {
        if (!encrypted) {
          OperationResult.Success(value)
        } else {
          // Only values flagged as encrypted are decrypted; plaintext values are returned as
          // stored.
          when (val result = cryptoRepo.decrypt(value)) {
            is CryptographyRepository.Result.ErrorKeyCannotBeLoaded ->
              OperationResult.Error(ERROR_CRYPTO_KEY_FAILED_TO_LOAD)
            is CryptographyRepository.Result.Success -> OperationResult.Success(result.value)
          }
        }
      }
    } ?: OperationResult.Error(ERROR_ENTRY_NOT_FOUND)

  suspend fun set(
    key: String,
    value: String,
    encrypt: Boolean,
    expiresAt: Long?,
  ): OperationResult {
    // This is a var because, for encrypted entries, the value is swapped for ciphertext while the
    // key, flag and expiry stay the same.
    var entry =
      KVEntry(
        key = key,
        value = value,
        encrypted = encrypt,
        expiresAt = expiresAt,
      )
    if (entry.encrypted) {
      // If the key fails to load, the method returns before insert, so nothing is written.
      when (val result = cryptoRepo.encrypt(value)) {
        is CryptographyRepository.Result.ErrorKeyCannotBeLoaded ->
          return OperationResult.Error(ERROR_CRYPTO_KEY_FAILED_TO_LOAD)
        is CryptographyRepository.Result.Success -> entry = entry.copy(value = result.value)
      }
    }

    kvEntryDao.insert(entry)
    // Success carries the key, not the stored value.
    return OperationResult.Success(key)
  }

  suspend fun remove(key: String): OperationResult {
    kvEntryDao.delete(key)
    return OperationResult.Success(key)
  }

  suspend fun removeAll(): OperationResult {
    kvEntryDao.deleteAll()
    return OperationResult.Success(MESSAGE_ALL_ENTRIES_DELETED)
  }

  suspend fun removeExpiredEntries(): OperationResult {
    // The current time is passed as the cutoff for the DAO's expiry deletion.
    kvEntryDao.deleteExpiredEntries(TimeHelper.now)
    return OperationResult.Success(MESSAGE_EXPIRED_ENTRIES_DELETED)
  }

  /**
   * Success.value holds the stored value for get, the key for set and remove, and a fixed message
   * for bulk removals.
   */
  sealed interface OperationResult {
    data class Success(val value: String) : OperationResult

    data class Error(val message: String) : OperationResult
  }

  companion object {
    fun build(applicationContext: Context): EncryptedKVStoreRepository {
      return EncryptedKVStoreRepository(
        kvEntryDao = AppDatabase.invoke(applicationContext).kvEntryDao(),
      )
    }

    @Suppress("SpellCheckingInspection")
    private const val ERROR_CRYPTO_KEY_FAILED_TO_LOAD = "Crypto key failed to load"
    private const val ERROR_ENTRY_EXPIRED = "Entry is expired"
    private const val ERROR_ENTRY_NOT_FOUND = "Entry not found"
    private const val MESSAGE_ALL_ENTRIES_DELETED = "All entries deleted"
    private const val MESSAGE_EXPIRED_ENTRIES_DELETED = "Expired entries deleted"
  }
}
