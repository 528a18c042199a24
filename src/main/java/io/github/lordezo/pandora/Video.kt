/*
 * One video entry with source metadata and its own item state, selected and resolved by default,
 * with a status, error text, saved URI and audio info.
 */
package io.github.lordezo.pandora

data class Video(
    val key: String,
    val url: String,
    val title: String,
    val site: String = "",
    val duration: Double? = null,
    val thumbnail: String = "",
    val selected: Boolean = true,
    val status: String = "待機中",
    val error: String = "",
    val savedUri: String = "",
    val resolved: Boolean = true,
    val audioInfo: String = "",
)
