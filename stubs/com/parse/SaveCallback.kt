// Stand-in for the Parse Android SDK (com.parse.SaveCallback): a small working replacement of the
// members this app calls.
package com.parse

/**
 * Called on the main thread when a background save ends; e is null on success.
 */
fun interface SaveCallback {
    fun done(e: ParseException?)
}
