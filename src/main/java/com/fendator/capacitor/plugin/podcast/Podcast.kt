package com.fendator.capacitor.plugin.podcast

data class Podcast(
    val url: String,
    val imageUrl: String,
    val title: String,
    val subtitle: String,
)
