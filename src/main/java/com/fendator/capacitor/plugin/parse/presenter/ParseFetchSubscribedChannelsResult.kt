/*
 * Outcome of reading subscribed channels: Success holds them as a JSArray, and Error holds a
 * message.
 */
package com.fendator.capacitor.plugin.parse.presenter

import com.getcapacitor.JSArray

sealed class ParseFetchSubscribedChannelsResult {
    class Success(val channels: JSArray) : ParseFetchSubscribedChannelsResult()
    class Error(val errorMessage: String) : ParseFetchSubscribedChannelsResult()
}
