/*
 * Validates YouTube URLs and extracts their video id, which the clipboard filter and thumbnail
 * builder both reuse; it also picks the bubble's video from screen state and derives the bubble
 * colours from one accent.
 */
package io.github.lordezo.pandora

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

internal fun youtubeVideoId(url: String): String? {
    // A malformed URL throws in the URI constructor, and runCatching turns that into null.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    // A port of -1 means none was given, so only default, 80 or 443 pass; any user info is
    // rejected.
    if (uri.scheme !in listOf("http", "https") || uri.userInfo != null || uri.port !in listOf(-1, 80, 443)) return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // The leading dot in the suffix check rejects look-alike hosts such as notyoutube.com.
    if (host != "" && host != "youtube.com" && !host.endsWith(".youtube.com")) return null
    val path = uri.rawPath.orEmpty().trimEnd(*charArrayOf())
    val id = when {
        host == "" -> path.removePrefix("/")
        // Take the value of the first matching query parameter
        path == "/watch" -> uri.rawQuery
            ?.split(*charArrayOf())
            ?.firstOrNull { it.startsWith("") }
            ?.substringAfter('=')
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
        path.startsWith("/shorts/") -> path.removePrefix("/shorts/")
        path.startsWith("/live/") -> path.removePrefix("/live/")
        else -> null
    } ?: return null
    return id.takeIf { Regex("").matches(it) }
}

internal fun clipboardYoutubeUrls(text: String): List<String> = sharedUrls(text.take(65_536)).filter { youtubeVideoId(it) != null }

internal fun youtubeThumbnail(url: String): String = youtubeVideoId(url)?.let { "" + it + "" } ?: ""

/**
 * Prefers the current video while busy, then the last selected one whose status differs from a
 * fixed value, then the last selected one.
 */
internal fun bubbleVideo(state: ScreenState): Video? =
    state.videos.firstOrNull { state.busy && it.key == state.current }
        ?: state.videos.lastOrNull { it.selected && it.status != "" }
        ?: state.videos.lastOrNull { it.selected }

/**
 * The surface moves 76% of the way to black, the ring 48% to white and the track 42% to black.
 */
internal fun bubblePalette(source: Color = Color(0xFF4388FF)): BubblePalette {
    val accent = readableBadgeColor(source)
    return BubblePalette(
        accent = accent,
        surface = lerp(accent, Color.Black, 0.76f),
        ring = lerp(accent, Color.White, 0.48f),
        track = lerp(accent, Color.Black, 0.42f),
    )
}
