/*
 * Adapts callback-style callers to the encrypted key-value repository: each method starts a
 * coroutine in viewModelScope, runs one repository call and passes its OperationResult to
 * onComplete. Only the repository is held here.
 */
package com.fendator.capacitor.plugin.kvStore.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KVStoreViewModel(
    private val encryptedKVStoreRepo: EncryptedKVStoreRepository
) : ViewModel() {

    /**
     * The returned Job lets the caller cancel or join the work; if the Job or the scope is
     * cancelled first, such as when the ViewModel is cleared, onComplete may never run.
     */
    fun getItem(key: String, onComplete: (result: EncryptedKVStoreRepository.OperationResult) -> Unit): Job {
        return viewModelScope.launch {
            val result = encryptedKVStoreRepo.get(key)
            // The callback runs in the launched coroutine's context, which for viewModelScope is
            // the main dispatcher.
            onComplete(result)
        }
    }

    fun setItem(key: String, value: String, encrypt: Boolean, expiresAt: Long?, onComplete: (result: EncryptedKVStoreRepository.OperationResult) -> Unit): Job {
        return viewModelScope.launch {
            // The encrypt flag and the nullable expiresAt are passed on unchanged.
            val result = encryptedKVStoreRepo.set(key, value, encrypt, expiresAt)
            onComplete(result)
        }
    }

    fun removeItem(key: String, onComplete: (result: EncryptedKVStoreRepository.OperationResult) -> Unit): Job {
        return viewModelScope.launch {
            val result = encryptedKVStoreRepo.remove(key)
            onComplete(result)
        }
    }

    fun clearAll(onComplete: (result: EncryptedKVStoreRepository.OperationResult) -> Unit): Job {
        return viewModelScope.launch {
            // removeAll covers every key in the repository.
            val result = encryptedKVStoreRepo.removeAll()
            onComplete(result)
        }
    }
}
