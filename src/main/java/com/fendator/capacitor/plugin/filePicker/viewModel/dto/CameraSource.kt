/*
 * Maps camera source strings to constants; fromValue returns null for null or unmatched strings.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel.dto

enum class CameraSource(val value: String) {
    GALLERY("GALLERY"),
    CAMERA("CAMERA"),
    PROMPT("PROMPT");

    companion object {
        fun fromValue(value: String?) = entries.find { it.value == value }
    }
}
