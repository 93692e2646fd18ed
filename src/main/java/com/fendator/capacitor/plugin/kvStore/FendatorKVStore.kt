/*
 * Exposes a key-value store to the JavaScript side as four Capacitor plugin methods. Each method
 * reads its options from the PluginCall and hands them to a KVStoreViewModel. In the callback it
 * maps the repository's OperationResult to resolve or reject. The view model is built lazily from
 * the application's encrypted repository, so the activity is first touched on the first call
 * rather than when the plugin is created.
 */
package com.fendator.capacitor.plugin.kvStore

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import com.fendator.capacitor.plugin.kvStore.viewModel.KVStoreViewModel
import com.fendator.capacitor.util.activity.getMyApplication
import org.json.JSONObject

@CapacitorPlugin(
    name = "FendatorKVStore",
    permissions = [],
)
class FendatorKVStore : Plugin() {

    private val viewModel: KVStoreViewModel by lazy {
        KVStoreViewModel(this.activity.getMyApplication().encryptedKVStoreRepository)
    }

    @PluginMethod()
    fun getItem(call: PluginCall) {
        viewModel.getItem(
            key = call.getString(KEY_KEY) ?: run {
                call.reject(ERROR_MISSING_KEY)
                return
            }
        ) {
            when (it) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    call.resolve(
                        JSObject()
                            .put(KEY_VALUE, it.value)
                    )
                }
                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    // Resolve "null" for the JS interface if the value was not returned or there was an error
                    call.resolve(
                        JSObject()
                            .put(KEY_VALUE, JSONObject.NULL)
                    )
                }
            }
        }
    }

    @PluginMethod()
    fun setItem(call: PluginCall) {
        viewModel.setItem(
            key = call.getString(KEY_KEY) ?: run {
                call.reject(ERROR_MISSING_KEY)
                return
            },
            value = call.getString(KEY_VALUE) ?: run {
                call.reject(ERROR_MISSING_VALUE)
                return
            },
            encrypt = call.getBoolean(KEY_ENCRYPT) ?: false,
            expiresAt = call.getLong(KEY_EXPIRES_AT),
        ) {
            when (it) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    call.resolve()
                }
                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    // Unlike getItem, write failures reject with the repository's message instead
                    // of resolving.
                    call.reject(it.message)
                }
            }
        }
    }

    @PluginMethod()
    fun removeItem(call: PluginCall) {
        viewModel.removeItem(
            key = call.getString(KEY_KEY) ?: run {
                call.reject(ERROR_MISSING_KEY)
                return
            }
        ) {
            when (it) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    call.resolve()
                }
                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    call.reject(it.message)
                }
            }
        }
    }

    @PluginMethod()
    fun clearAll(call: PluginCall) {
        // Takes no options, so it cannot be rejected for missing input; only a repository error
        // rejects.
        viewModel.clearAll {
            when (it) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    call.resolve()
                }
                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    call.reject(it.message)
                }
            }
        }
    }

    private companion object {
        /**
         * These strings must match the option names sent from JavaScript and the key read back in
         * the getItem result.
         */
        const val KEY_KEY = "key"
        const val KEY_VALUE = "value"
        const val KEY_ENCRYPT = "encrypt"
        const val KEY_EXPIRES_AT = "expiresAt"
        const val ERROR_MISSING_KEY = "Key not provided"
        const val ERROR_MISSING_VALUE = "Value not provided"
    }
}
