/*
 * Helpers for download transfers: a workspace directory derived from the current selection,
 * removal of already-saved entries from screen state, parsing of progress lines into
 * TransferProgress values, and turning shared text into new Video entries. transferProgress relies
 * on number, byteText and durationText to build its text. appendSharedVideos uses sharedUrls and
 * mediaIdentity so that a link is skipped if it matches an existing video or an earlier link in
 * the same text.
 */
package io.github.lordezo.pandora

import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale

// Directory keyed by a SHA-256 of everything that affects the produced file.
internal fun transferWorkspace(root: File, video: Video, preferences: Preferences): File {
    // The URL and the format fields always count; the optional entries join only when enabled, so
    // toggling one yields a different directory. Artwork settings count only when format is empty.
    val selection = listOf(video.url, preferences.format, preferences.quality, preferences.audio, preferences.fps) +
        (if (preferences.preferJapaneseAudio) listOf("prefer-japanese-audio-v1") else emptyList()) +
        (if (preferences.saveRange.enabled) listOf(preferences.saveRange.identity()) else emptyList()) +
        if (preferences.format.isEmpty()) listOf(preferences.artworkMode, preferences.artworkImage) else emptyList()
    // The selection is joined with newlines, hashed, and each digest byte is formatted and
    // concatenated into the directory name.
    val hash = MessageDigest.getInstance("SHA-256").digest(selection.joinToString("\n").toByteArray()).joinToString("") { "".format(it) }
    return File(root, "transfer-$hash")
}

internal fun ScreenState.withoutSavedDownloads(): ScreenState {
    // An entry counts as saved when its status is empty and it has a non-blank savedUri.
    val saved = videos.filter { it.status.isEmpty() && it.savedUri.isNotBlank() }
    val keys = saved.map { it.key }.toSet()
    // Returns the same instance when nothing is removed, and clears current if it pointed at a
    // removed entry.
    return if (keys.isEmpty()) this
    else copy(videos = videos.filterNot { it.key in keys }, current = if (current in keys) "" else current)
}

// Finite, non-negative numbers only.
private fun number(value: String) =
    value.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }

internal fun byteText(bytes: Double): String {
    val units = listOf("", "", "", "", "")
    var value = bytes
    var index = 0
    // Divides until below 1024 or the last unit is reached, so 3,145,728 becomes 3072 and then 3
    // at index 2.
    while (value >= 1024 && index < units.lastIndex) { value /= 1024; index++ }
    return String.format(Locale.US, "", value, units[index])
}

internal fun transferProgress(line: String): TransferProgress? = when {
    line.startsWith("PANDORA_PROGRESS|") -> {
        val fields = line.split(*charArrayOf())
        // Anything other than exactly seven fields yields null.
        if (fields.size != 7) null else {
            val downloaded = number(fields[2])
            // Falls back to the estimated total when the exact one is missing.
            val total = number(fields[3])?.takeIf { it > 0 }
                ?: number(fields[4])?.takeIf { it > 0 }
            val speed = number(fields[5])
            val speedText = speed?.let { byteText(it) + "" }.orEmpty()
            val remaining = number(fields[6])
            // A finished status forces 1; otherwise 512 of 2048 gives 0.25, and an unknown total
            // leaves the fraction null.
            val fraction = if (fields[1] == "finished") 1f else if (downloaded != null && total != null) (downloaded / total).toFloat().coerceIn(0f, 1f) else null
            TransferProgress(
                fraction = fraction,
                speed = speedText,
                eta = remaining,
                detail = buildString {
                    append(downloaded?.let(::byteText) ?: "")
                    append(total?.let { " / " + byteText(it) } ?: "")
                    if (speedText.isNotBlank()) append(speedText)
                    append(remaining?.let(::durationText) ?: "")
                }
            )
        }
    }
    line.startsWith("PANDORA_CONVERT|") -> {
        val fields = line.split(*charArrayOf())
        if (fields.size != 4) null else {
            // Without a valid processed value the whole function returns null.
            val processed = number(fields[1]) ?: return null
            val duration = number(fields[2])?.takeIf { it > 0 }
            val speed = number(fields[3])?.takeIf { it > 0 }
            // With processed 30 and speed 15, realtime is 2; for duration 90 the remaining time is
            // (90 - 30) / 2 = 30.
            val realtime = speed?.let { processed / it }?.takeIf { it > 0 }
            val remaining = if (duration != null && realtime != null) maxOf(0.0, duration - processed) / realtime else null
            val speedText = realtime?.let { String.format(Locale.US, "", it) }.orEmpty()
            // The fraction is capped at .999, so conversion progress never reports completion by
            // itself.
            TransferProgress(
                fraction = duration?.let { (processed / it).toFloat().coerceIn(0f, .999f) },
                speed = speedText,
                eta = remaining,
                detail = "${if (speedText.isBlank()) "" else speedText}${remaining?.let(::durationText) ?: ""}"
            )
        }
    }
    else -> null
}

/**
 * Keeps only matches for which validUrls does not throw, drops duplicates by mediaIdentity and
 * keeps at most 500.
 */
internal fun sharedUrls(text: String): List<String> =
    Regex("""https?://[^\s<>"　]+""", RegexOption.IGNORE_CASE).findAll(text)
        .map { it.value.trimEnd(*charArrayOf()) }
        .filter { runCatching { validUrls(it) }.isSuccess }
        .distinctBy(::mediaIdentity)
        .take(500)
        .toList()

internal fun mediaIdentity(url: String): String {
    // An unparseable URL is its own identity.
    val uri = runCatching { URI(url) }.getOrNull() ?: return url
    val host = uri.host?.lowercase().orEmpty()
    val channel = if (host == "") uri.path.trim(*charArrayOf()).substringBefore('/')
    else if (host == "youtube.com" || host.endsWith(".youtube.com")) {
        // Shorts and live links take the identifier from the path; other YouTube links take a
        // query parameter value, URL-decoded or left raw if decoding fails.
        if (uri.path.startsWith("/shorts/") || uri.path.startsWith("/live/")) uri.path.split(*charArrayOf()).getOrNull(2)
        else uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("") }?.substringAfter('=')?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
    } else null
    return if (!channel.isNullOrBlank()) "youtube:$channel" else url.substringBefore('#')
}

internal fun appendSharedVideos(videos: List<Video>, text: String): List<Video> {
    // add returns false for identities already present, so the filter drops both existing and
    // repeated links.
    val known = (videos.map { mediaIdentity(it.url) }).toMutableSet()
    return videos + sharedUrls(text).filter { known.add(mediaIdentity(it)) }.map { url ->
        Video("shared:${mediaIdentity(url)}", url, url, URI(url).host.orEmpty(), thumbnail = youtubeThumbnail(url), resolved = false)
    }
}
