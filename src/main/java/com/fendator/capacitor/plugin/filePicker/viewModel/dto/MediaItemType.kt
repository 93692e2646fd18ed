/*
 * Maps media type strings to IMAGE or VIDEO; fromValue gives null for null or unmatched input.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel.dto

enum class MediaItemType(val value: String) {
    IMAGE("IMAGE"),
    VIDEO("VIDEO");

    companion object {
        fun fromValue(value: String?) = entries.find { it.value == value }
    }
}
