/*
 * Receives the raw push payload string that ParsePresenter pulls from an intent.
 */
package com.fendator.capacitor.plugin.parse.presenter

interface ParseNotificationDataForwarder {
    fun forward(parseDataPayload: String)
}
