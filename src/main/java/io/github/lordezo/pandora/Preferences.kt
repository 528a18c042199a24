/*
 * Holds every user setting as one immutable value, and each field has a default, so Preferences()
 * gives a full default set.
 */
package io.github.lordezo.pandora

/**
 * As a data class, one setting changes through copy(name = value) while the rest stay as they
 * were, and two instances are equal when every field matches; choices such as format and quality
 * are plain strings, not enums.
 */
data class Preferences(
    val format: String = "MP4",
    val quality: String = "1080p以下",
    val audio: String = "192kbps",
    val fps: String = "元のまま",
    val dark: Boolean = true,
    val playlists: Boolean = false,
    val wallpaper: String = "",
    val opacity: Float = 0.35f,
    val glass: Float = 0.35f,
    val blur: Float = 18f,
    val bubble: Boolean = true,
    val bubbleClipboard: Boolean = true,
    val artworkMode: String = "サムネイル",
    val artworkImage: String = "",
    val libraryGlass: Float = 0.45f,
    val libraryBlur: Int = 10,
    val preferJapaneseAudio: Boolean = false,
    val libraryLayout: String = "standard",
    val libraryPlayerVisible: Boolean = true,
    val libraryPlayerScale: Float = DEFAULT_LIBRARY_PLAYER_SCALE,
    val libraryPlayerWave: Boolean = true,
    val libraryPlayerEffect: String = "wave",
    val saveRange: SaveRange = SaveRange(),
    val libraryNotificationBass: Boolean = true
)
