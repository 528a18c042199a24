package io.github.lordezo.pandora

import java.util.Locale

/**
 * The library's type for a file: an audio/ or video/ MIME type as given, else one read from the
 * name's extension; null for anything the library can't play.
 */
fun libraryMime(mime: String?, name: String): String? {
    val given = mime?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()
    if (given != null && (given.startsWith("audio/") || given.startsWith("video/"))) return given
    return when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "mp3" -> "audio/mpeg"
        "m4a", "aac" -> "audio/mp4"
        "ogg", "oga", "opus" -> "audio/ogg"
        "flac" -> "audio/flac"
        "wav" -> "audio/wav"
        "mp4", "m4v" -> "video/mp4"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        else -> null
    }
}
