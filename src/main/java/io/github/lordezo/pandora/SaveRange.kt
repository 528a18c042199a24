/*
 * Turns typed clip times into a SaveRange, checks it, and formats, serializes or restores it.
 * parseSaveTime and saveTimeText convert between seconds and colon text. validateSaveRange is the
 * shared check that saveRangeFromInput, readSaveRange and resolveSaveRange all pass through.
 * resolveSaveRange then clamps the checked range to a known media duration.
 */
package io.github.lordezo.pandora

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

data class SaveRange(
    val enabled: Boolean = false,
    val startSeconds: Long = 0L,
    val endSeconds: Long? = null,
)

// Long.MAX_VALUE / 1000
private const val MAX_RANGE_SECONDS = 9_223_372_036_854_775L

const val OPEN_SAVE_RANGE = "io.github.lordezo.pandora.OPEN_SAVE_RANGE"

fun parseSaveTime(text: String): Long? {
    // Full-width colons count as ':', so "1:05:30" splits into three parts, which become the
    // values 1, 5 and 30.
    val parts = text.trim().replace('：', ':').split(':')
    val invalid = parts.isEmpty() || parts.size > 3 ||
        parts.any { !it.matches(Regex("[0-9]{1,15}")) }
    if (invalid) return null
    val values = parts.map { it.toLongOrNull() ?: return null }
    // Only the leading part may exceed 59, so "90:00" parses to 5400 but "1:60" gives null.
    if (values.drop(1).any { it !in 0..59 }) return null
    // Overflow in multiplyExact or addExact is caught and gives null; for example 1, 5 and 30 fold
    // to (1*60+5)*60+30 = 3930.
    return runCatching {
        values.fold(0L) { total, value ->
            Math.addExact(Math.multiplyExact(total, 60L), value)
        }
    }.getOrNull()?.takeIf { it <= MAX_RANGE_SECONDS }
}

/**
 * Hours appear only from 3600 seconds up, so 3930 gives "1:05:30" and 75 gives "1:15".
 */
fun saveTimeText(seconds: Long): String =
    if (seconds >= 3_600L) {
        "%d:%02d:%02d".format(
            Locale.US,
            seconds / 3_600L,
            seconds / 60L % 60L,
            seconds % 60L,
        )
    } else {
        "%d:%02d".format(Locale.US, seconds / 60L, seconds % 60L)
    }

fun validateSaveRange(range: SaveRange): SaveRange {
    require(range.startSeconds in 0L..MAX_RANGE_SECONDS) { "開始時刻が不正です。" }
    range.endSeconds?.let { end ->
        require(end in 1L..MAX_RANGE_SECONDS && end > range.startSeconds) {
            "終了時刻は開始時刻より後にしてください。"
        }
    }
    // An enabled range must trim something, so a range with start 0 and no end is rejected.
    require(!range.enabled || range.startSeconds > 0L || range.endSeconds != null) {
        "開始か終了を指定してください。全体を保存する場合はオフにします。"
    }
    return range
}

fun saveRangeFromInput(enabled: Boolean, start: String, end: String): SaveRange {
    // A blank start means 0 and a blank end means no end; text that does not parse throws
    // IllegalStateException.
    val startSeconds = if (start.isBlank()) 0L else checkNotNull(parseSaveTime(start)) {
        "開始時刻は秒数、分:秒、時:分:秒で入力してください。"
    }
    val endSeconds = if (end.isBlank()) null else checkNotNull(parseSaveTime(end)) {
        "終了時刻は秒数、分:秒、時:分:秒で入力してください。"
    }
    return validateSaveRange(SaveRange(enabled, startSeconds, endSeconds))
}

fun SaveRange.summary(): String {
    if (!enabled) return "全体"
    val start = saveTimeText(startSeconds)
    val end = endSeconds?.let(::saveTimeText) ?: "最後まで"
    return "$start → $end"
}

/**
 * Every disabled range yields the same empty string, while an enabled range with start 30 and no
 * end yields "clip:30:end".
 */
fun SaveRange.identity(): String =
    if (enabled) "clip:$startSeconds:${endSeconds ?: "end"}" else ""

@Throws(JSONException::class)
fun SaveRange.json(): JSONObject = JSONObject()
    .put("enabled", enabled)
    .put("start", startSeconds)
    .put("end", endSeconds ?: JSONObject.NULL)

fun readSaveRange(json: JSONObject?): SaveRange {
    if (json == null) return SaveRange()
    // Any read or validation failure falls back to a disabled default range.
    return runCatching {
        validateSaveRange(
            SaveRange(
                enabled = json.optBoolean("enabled"),
                startSeconds = json.optLong("start", 0L),
                endSeconds = if (json.isNull("end")) null else json.getLong("end"),
            )
        )
    }.getOrDefault(SaveRange())
}

fun resolveSaveRange(
    range: SaveRange,
    sourceDuration: Double?,
): ResolvedSaveRange? {
    if (!range.enabled) return null
    val validated = validateSaveRange(range)
    // A duration that is not finite or not positive counts as unknown, so no clamping happens.
    val duration = sourceDuration?.takeIf { it.isFinite() && it > 0.0 }
    val start = validated.startSeconds.toDouble()
    if (duration != null) {
        require(start < duration) {
            "開始時刻が動画の長さ（${durationText(duration)}）以上です。保存範囲を変更してください。"
        }
    }
    val explicitEnd = validated.endSeconds?.toDouble()
    val end = when {
        // For example, start 30, end 100 and duration 80 give end 80 and a span of 50.
        explicitEnd != null && duration != null -> minOf(explicitEnd, duration)
        explicitEnd != null -> explicitEnd
        else -> duration
    }
    // The second value is the span from start, or null when neither an end nor a duration is
    // known.
    return ResolvedSaveRange(start, end?.minus(start))
}
