/*
 * Fetches YouTube details for a shared video link and folds them into the screen state.
 * fetchSharedPreview reads the title and thumbnail from the oEmbed endpoint, fetchYoutubeDuration
 * reads the watch page and hands its HTML to youtubeDurationFromHtml, and withSharedPreview copies
 * either result into the matching video. Both fetchers run on the IO dispatcher, throw when
 * youtubeVideoId finds no id or the reply is not 200, and disconnect in finally even on an early
 * return.
 */
package io.github.lordezo.pandora

import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A shared link's title, thumbnail and duration, as the preview fetchers read them. */
data class SharedPreview(val title: String, val thumbnail: String, val duration: Double? = null)

/**
 * Only a video whose key and url both match source changes. A resolved video keeps its fields and
 * gets the preview duration only when its own positive duration is missing. An unresolved one also
 * takes the preview title and thumbnail unless they are blank, and is marked as YouTube.
 */
internal fun ScreenState.withSharedPreview(source: Video, preview: SharedPreview): ScreenState =
    copy(videos = videos.map { video ->
        if (video.key != source.key || video.url != source.url) video
        else if (video.resolved) video.copy(
            duration = positiveDuration(video.duration) ?: positiveDuration(preview.duration),
        )
        else video.copy(
            title = preview.title.ifBlank { video.title },
            site = "YouTube",
            duration = positiveDuration(video.duration) ?: positiveDuration(preview.duration),
            thumbnail = preview.thumbnail.ifBlank { video.thumbnail },
        )
    })

internal suspend fun fetchYoutubeDuration(video: Video): Double? = withContext(Dispatchers.IO) {
    val id = requireNotNull(youtubeVideoId(video.url))
    val conn = java.net.URL("https://www.youtube.com/watch?v=$id&hl=en").openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        if (conn.responseCode != 200) error("再生時間の取得に失敗しました (${conn.responseCode})")

        // Caps the page at 3 MiB of characters (3,145,728); a longer page is parsed from that
        // prefix only.
        val limit = 3 * 1024 * 1024
        val html = conn.inputStream.bufferedReader().use { reader ->
            val buffer = CharArray(16 * 1024)
            val content = StringBuilder()
            var foundHeader = false
            while (content.length < limit) {
                // Asks for no more than the room left under the limit, so content never grows past
                // it.
                val count = reader.read(buffer, 0, minOf(buffer.size, limit - content.length))
                if (count < 0) break
                content.appendRange(buffer, 0, count)
                // Try once as soon as the head section is complete, to avoid reading the whole page.
                if (!foundHeader && content.indexOf("</head>") >= 0) {
                    foundHeader = true
                    // A hit returns straight out of withContext, and finally still disconnects; a
                    // miss keeps reading and the full text is parsed again below.
                    youtubeDurationFromHtml(content.toString(), id)?.let { return@withContext it }
                }
            }
            content.toString()
        }
        youtubeDurationFromHtml(html, id)
    } finally {
        conn.disconnect()
    }
}

internal suspend fun fetchSharedPreview(video: Video): SharedPreview = withContext(Dispatchers.IO) {
    val id = requireNotNull(youtubeVideoId(video.url))
    val target = "https://www.youtube.com/watch?v=$id"
    val endpoint = "https://www.youtube.com/oembed?url=${URLEncoder.encode(target, "UTF-8")}&format=json"
    val conn = java.net.URL(endpoint).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("Accept", "application/json")
        if (conn.responseCode != 200) error("YouTubeのプレビュー情報を取得できませんでした (${conn.responseCode})")
        val limit = 64 * 1024
        val body = conn.inputStream.bufferedReader().use {
            // One char larger than the limit, so a completely filled buffer proves the body is
            // over 64 KiB (65,536 chars) and the check below rejects it.
            val chars = CharArray(limit + 1)
            var total = 0
            while (total < chars.size) {
                val count = it.read(chars, total, chars.size - total)
                if (count < 0) break
                total += count
            }
            if (total > limit) error("プレビュー情報が大きすぎます。")
            String(chars, 0, total)
        }
        val json = JSONObject(body)
        val title = json.optString("title").trim()
        if (title.isEmpty()) error("動画タイトルを取得できませんでした。")
        // Keeps only an https thumbnail URL; a missing or other value becomes empty, which
        // withSharedPreview treats as blank.
        val thumbnail = json.optString("thumbnail_url").takeIf { it.startsWith("https://") }.orEmpty()
        // The title is cut to 1,000 chars, and duration stays null because oEmbed supplies none
        // here.
        SharedPreview(title.take(1_000), thumbnail)
    } finally {
        conn.disconnect()
    }
}
