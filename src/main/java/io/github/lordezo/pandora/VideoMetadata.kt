/*
 * Works out video durations in seconds and merges video metadata. parsedDuration accepts plain
 * seconds, ISO-8601 durations or clock notation, and every result passes positiveDuration.
 * mergeDiscoveredVideos matches videos by mediaIdentity of their URL. youtubeDurationFromHtml
 * first reads the videoDetails JSON for the requested id, then falls back to the head's canonical
 * link and duration meta tag.
 */
package io.github.lordezo.pandora

import java.time.Duration

internal fun positiveDuration(value: Double?): Double? =
    value?.takeIf { it.isFinite() && it > .0 }

/**
 * Tries plain seconds, then ISO-8601, then h:m:s or m:s; for example "1:02:03" folds to
 * (1*60+2)*60+3 = 3723.
 */
internal fun parsedDuration(value: String?): Double? {
    val text = value?.trim().orEmpty()
    positiveDuration(text.toDoubleOrNull())?.let { return it }
    if (text.startsWith("P", true)) {
        return runCatching { positiveDuration(Duration.parse(text.uppercase()).toMillis() / 1000.0) }.getOrNull()
    }
    val parts = text.split(':')
    if (parts.size !in 2..3) return null
    val numbers = parts.map { it.toDoubleOrNull()?.takeIf(Double::isFinite)?.takeIf { number -> number >= .0 } ?: return null }
    // Fields after the first must be below 60, so "1:75" is rejected while "75:30" gives 4530.
    if (numbers.drop(1).any { it >= 60.0 }) return null
    var duration = .0
    for (number in numbers) duration = (duration * 60.0) + number
    return positiveDuration(duration)
}

/**
 * Each field keeps the receiver's value unless found has a usable one; a blank title, the URL or a
 * fixed placeholder string is ignored, and resolved can only become true.
 */
fun Video.withMetadata(found: Video): Video = copy(
    title = found.title.takeUnless { it.isBlank() || it == found.url || it == "タイトル不明" } ?: title,
    site = found.site.ifBlank { site },
    thumbnail = found.thumbnail.ifBlank { thumbnail },
    duration = positiveDuration(found.duration) ?: duration,
    resolved = resolved || found.resolved
)

internal fun mergeDiscoveredVideos(existing: List<Video>, found: List<Video>): List<Video> {
    val metadataByIdentity = found.groupBy { mediaIdentity(it.url) }
    // Several found entries with one identity fold in order, so later matches overwrite earlier
    // fields.
    val enrichedExisting = existing.map { video -> metadataByIdentity[mediaIdentity(video.url)]?.fold(video) { next, match -> next.withMetadata(match) } ?: video }
    val seen = existing.mapTo(mutableSetOf()) { mediaIdentity(it.url) }
    // seen.add is false for known identities, dropping existing videos and duplicates within
    // found; the first occurrence wins.
    val discovered = found.filter { seen.add(mediaIdentity(it.url)) }
    return enrichedExisting + discovered
}

/** Extracts a safe positive duration only from YouTube's public media metadata. */
internal fun youtubeDurationFromHtml(html: String, videoId: String): Double? {
    if (!videoId.matches("[A-Za-z0-9_-]{11}".toRegex())) return null

    // Collect public player metadata only while verifying that its videoId is the item being resolved.
    videoDetailsEntry@ for (marker in "\"videoDetails\"\\s*:\\s*\\{".toRegex().findAll(html)) {
        // Counts brace depth from the opening brace, ignoring braces inside strings and honouring
        // escapes, within at most 100,000 characters.
        val start = marker.range.last
        val maximumEnd = minOf(html.length, start + 100_000)
        var depth = 0
        var inString = false
        var escaped = false
        var end = -1
        for (index in start until maximumEnd) {
            val character = html[index]
            when {
                inString -> when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
                character == '"' -> inString = true
                character == '{' -> depth++
                character == '}' -> {
                    depth--
                    if (depth == 0) { end = index + 1; break }
                }
            }
        }
        // Objects left unclosed within that limit are skipped.
        if (end < 0) continue@videoDetailsEntry
        val details = html.substring(start, end)
        val entryVideoId = "\"videoId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(details)?.groupValues?.get(1)
        if (entryVideoId != videoId) continue
        // A live stream returns null at once, skipping the fallback too.
        if ("\"isLive\"\\s*:\\s*true".toRegex().containsMatchIn(details)) return null
        val duration = "\"lengthSeconds\"\\s*:\\s*\"?([0-9.]+)(?:\"|(?=\\s*[,}]))"
            .toRegex().find(details)?.groupValues?.get(1)
        parsedDuration(duration)?.let { return it }
    }

    val head = html.substringBefore("</head>")
    val canonicalVideoId = "<link\\b[^>]*>".toRegex(RegexOption.IGNORE_CASE)
        .findAll(head)
        .map { parseAttributes(it.value) }
        .firstOrNull { it["rel"] == "canonical" }
        ?.get("href")
        ?.let(::youtubeVideoId)
    // The fallback is used only when the canonical link resolves to the same video id.
    if (canonicalVideoId != videoId) return null

    val duration = "<meta\\b[^>]*>".toRegex(RegexOption.IGNORE_CASE).findAll(head)
        .map { parseAttributes(it.value) }
        .firstOrNull { it["itemprop"] == "duration" }
        ?.get("content")
    return parsedDuration(duration)
}

/**
 * Only quoted values are read; keys are lowercased, later duplicates overwrite earlier ones and
 * only &amp; is unescaped.
 */
private fun parseAttributes(tag: String): Map<String, String> {
    val attributes = mutableMapOf<String, String>()
    "([\\w:-]+)\\s*=\\s*([\"'])(.*?)\\2".toRegex(RegexOption.DOT_MATCHES_ALL).findAll(tag).forEach { match ->
    attributes[match.groupValues[1].lowercase()] = match.groupValues[3].replace("&amp;", "&")
    }
    return attributes
}
