/*
 * Models a storyboard of thumbnail sheets parsed from a JSON description of video formats and maps
 * a whole-second time to the image tile covering it. parseSaveRangeStoryboard checks each mhtml
 * format and lays its fragments end to end as sheets, each with a start time and frame count. It
 * then picks one storyboard by width. tile finds the sheet holding a time and the cell inside that
 * sheet's grid, while storyboardUrl resolves each fragment address against the format's base URL
 * and drops unsuitable ones.
 */
package io.github.lordezo.pandora

import kotlin.math.floor
import java.net.URI
import kotlin.math.ceil
import org.json.JSONObject

/**
 * Width and height give one tile's pixel size, columns by rows the grid of each sheet, and fps the
 * tiles per second of video; the parser stores sheets in ascending start order.
 */
data class SaveRangeStoryboard(
    val width: Int,
    val height: Int,
    val columns: Int,
    val rows: Int,
    val fps: Double,
    val duration: Double,
    val sheets: List<StoryboardSheet>,
) {
    fun tile(seconds: Long, endExclusive: Boolean = false): StoryboardTile {
        // With endExclusive the time moves back 0.001 so that an end boundary shows the frame
        // before it: at fps 0.5, seconds 10 gives 9.999 and frame 4 rather than 5.
        val boundary = if (endExclusive) 0.001 else 0.0
        // Clamped to just under duration so that the final second still lands in the last sheet.
        val time = (seconds - boundary).coerceIn(0.0, (duration - 0.001).coerceAtLeast(0.0))
        // The last sheet starting at or before the time is the one covering it, because sheets
        // ascend by start.
        val sheet = sheets.lastOrNull { it.start <= time } ?: sheets.first()
        val offset = (time - sheet.start).coerceAtLeast(0.0)
        // The tiny epsilon keeps a product such as 2.9999999 from flooring one frame early, and
        // clamping to the sheet's frames keeps a short final sheet from pointing past its last
        // tile.
        val frame = floor(offset * fps + 0.00000001).toInt().coerceIn(0, sheet.frames - 1)
        // Frames run row by row: with 5 columns of 160x90 tiles, frame 7 sits at left 320, top 90.
        return StoryboardTile(
            url = sheet.url,
            left = frame % columns * width,
            top = frame / columns * height,
            width = width,
            height = height,
        )
    }
}

/**
 * Resolves raw against base and returns null unless the result is an http or https URL with a
 * host, no user info, at most 8,192 characters and no '$' in its path; a malformed URI also gives
 * null through runCatching.
 */
private fun storyboardUrl(raw: String, base: String): String? = runCatching {
    val u = URI(base).resolve(raw)
    if (u.scheme !in listOf("http", "https") || u.host.isNullOrBlank() || u.userInfo != null || u.toString().length > 8192 || u.path?.contains('$') ?: false) null else u.toString()
}.getOrNull()

fun parseSaveRangeStoryboard(json: JSONObject): SaveRangeStoryboard? {
    // Rejects missing, non-positive or over-16,777,216 durations and live or upcoming streams.
    val duration = json.optDouble("duration"); if (!duration.isFinite() || duration <= 0 || duration > 16_777_216 || json.optBoolean("is_live") || json.optString("live_status") in listOf("is_live", "is_upcoming")) return null
    val formats = json.optJSONArray("formats") ?: return null
    // Scans at most 1,000 formats, and any failing check inside drops that whole format, not just
    // one fragment.
    val storyboards = (0 until minOf(formats.length(), 1_000)).mapNotNull {
        val f = formats.optJSONObject(it) ?: return@mapNotNull null
        if (f.optString("protocol") != "mhtml") return@mapNotNull null
        val width = f.optInt("width"); val height = f.optInt("height"); val columns = f.optInt("columns"); val rows = f.optInt("rows"); val fps = f.optDouble("fps")
        // Width and height must each be 1 to 640, columns and rows 1 to 20, and their product,
        // computed in Long, at most 4,000,000.
        if (width !in 1..<641 || height !in 1..<641 || columns !in 1..<21 || rows !in 1..<21 || width.toLong() * height * columns * rows > 4_000_000 || !fps.isFinite() || fps <= 0 || fps > 120) return@mapNotNull null
        val fragments = f.optJSONArray("fragments") ?: return@mapNotNull null
        val count = fragments.length(); if (count !in 1..<10_001) return@mapNotNull null
        // fragment_base_url takes priority over url as the base for relative fragment addresses.
        val base = f.optString("fragment_base_url").ifBlank { f.optString("url") }
        val sheets = mutableListOf<StoryboardSheet>(); var start = 0.0
        for (i in 0 until count) {
            val fragment = fragments.optJSONObject(i) ?: return@mapNotNull null
            val url = storyboardUrl(fragment.optString("url"), base) ?: return@mapNotNull null
            val maxFrames = columns * rows
            // A fragment without its own duration is assumed to hold a full grid: 5 by 5 at fps
            // 0.5 gives 50 seconds.
            val nominal = fragment.optDouble("duration", maxFrames.toDouble() / fps)
            if (!nominal.isFinite() || nominal <= 0) return@mapNotNull null
            val remaining = duration - start
            // The final sheet is cut at the video's end while start still advances by the nominal
            // length. With duration 120 and 50-second sheets, the third sheet covers 20 seconds
            // and 10 frames, start reaches 150, and any further fragment ends the loop.
            val actual = minOf(nominal, remaining)
            if (actual <= 0) break
            val frames = actual * fps
            // A sheet claiming more frames than its grid holds invalidates the format.
            if (frames > maxFrames + .001) return@mapNotNull null
            sheets += StoryboardSheet(url, start, actual, ceil(frames - .0000001).toInt().coerceIn(1, maxFrames)); start += nominal
        }
        // The fragments must reach within 0.05 seconds of the end, or the storyboard is dropped.
        if (sheets.isEmpty() || start + .05 < duration) return@mapNotNull null
        SaveRangeStoryboard(width, height, columns, rows, fps, duration, sheets)
    }
    // Prefer the widest storyboard up to 320px, otherwise the narrowest one available.
    return storyboards.filter { it.width <= 320 }.maxByOrNull { it.width } ?: storyboards.minByOrNull { it.width }
}
