package com.fendator.capacitor.plugin.parse.presenter

/**
 * Success carries no data; Error's message may be null.
 */
sealed class ParseSubscriptionResult {
    object Success : ParseSubscriptionResult()
    class Error(val errorMessage: String?) : ParseSubscriptionResult()
}
