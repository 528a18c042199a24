/*
 * Pure helpers for the downloader: duration text, URL validation, format selector and save path,
 * file-name sanitising, and ScreenState copies that return the state unchanged while busy or when
 * nothing would change.
 */
package io.github.lordezo.pandora

import java.net.URI

fun durationText(value: Double?): String {
    // Null, negative, NaN or infinite input gives the unknown text, and fractions are truncated.
    // For example, 3725.9 gives 1:02:05 and 75 gives 1:15.
    val seconds = value?.takeIf { it.isFinite() && it >= 0 }?.toLong() ?: return "時間不明"
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * Blank lines and duplicates are dropped first. Every remaining line must then parse as a URI with
 * an http or https scheme, a non-blank host and no user info, or require throws
 * IllegalArgumentException with the message.
 */
fun validUrls(text: String): List<String> = text.lines().map(String::trim).filter(String::isNotEmpty).distinct().also { lines ->
    require(lines.all { runCatching { URI(it) }.getOrNull()?.let { uri -> uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null } == true }) { "http:// または https:// から始まるURLを1行に1つ入力してください。" }
}

fun formatSelector(p: Preferences): String {
    val cap = when (p.quality) { "1080p以下" -> "[height<=1080]"; "720p以下" -> "[height<=720]"; else -> "" }
    if (p.preferJapaneseAudio) return preferredAudioFormatSelector(p, cap)
    return if (p.format == "MP3") "bestaudio/best" else "bestvideo$cap+bestaudio/best$cap"
}

fun saveRelativePath(format: String): String = "Download/YoutubePandora!/${if (format == "MP4") "mp4" else "mp3"}/"
fun ScreenState.withoutSelectedVideos(): ScreenState {
    if (busy || videos.none(Video::selected)) return this
    val filtered = videos.filterNot(Video::selected)
    val removed = videos.count(Video::selected)
    return copy(videos = filtered, message = "${removed}件を一覧から削除しました。")
}

fun ScreenState.withDownloadFormat(format: String): ScreenState {
    // A format other than MP4 or MP3, or the one already chosen, leaves the state as it is.
    if (busy || format !in listOf("MP4", "MP3") || preferences.format == format) return this
    return copy(preferences = preferences.copy(format = format))
}

fun ScreenState.withoutQueueVideo(key: String): ScreenState {
    if (busy || videos.none { it.key == key }) return this
    val filtered = videos.filterNot { it.key == key }
    return copy(
        videos = filtered,
        message = "キューから削除しました。保存済みファイルは残っています。",
    )
}

// Replaces characters not allowed in file names and control characters, limits the length, falls back to "video".
fun safeName(value: String): String = value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(150).ifBlank { "video" }
