package com.fendator.capacitor.plugin.analytics.event

/**
 * An analytics event: its name, its properties and an optional label.
 */
data class AnalyticsTrackActivityEvent(
    val eventName: String,
    val properties: Map<String, Any>,
    val label: String?,
)
