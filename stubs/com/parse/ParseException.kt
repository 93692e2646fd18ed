// Stand-in for the Parse Android SDK (com.parse.ParseException): a small working replacement of the
// members this app calls.
package com.parse

/**
 * An error from the Parse server (its JSON "code" and "error") or from reaching it.
 */
class ParseException(val code: Int, message: String?) : Exception(message) {
    companion object {
        const val OTHER_CAUSE = -1
        const val CONNECTION_FAILED = 100
        const val INVALID_JSON = 107
    }
}
