/*
 * Builds ffmpeg argument lists for converting a video and decides whether the video stream can be
 * copied unchanged. conversionInputArgs supplies the options placed before -i, including any range
 * arguments. canCopyVideo selects copy mode in videoEncodingArgs; otherwise libx264 gets either a
 * filter from interpolationFilter or a plain -r rate. frameRate parses rates such as "30000/1001"
 * for both paths.
 */
package io.github.lordezo.pandora

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

internal const val INTERPOLATED_FPS = "60fps（フレーム補間）"

/**
 * Returns null when the source is already at least 59.99fps, and throws for a missing or
 * nonpositive rate. With a usable duration, the last frame is cloned for max(0.2, 3/fps) seconds,
 * then interpolated and trimmed back to the duration; for example, 24fps pads 0.2s because 3/24 is
 * 0.125.
 */
internal fun interpolationFilter(sourceFps: Double?, duration: Double): String? {
    require(sourceFps != null && sourceFps.isFinite() && sourceFps > 0.0) { "元動画のフレームレートを確認できません。通常の60fpsを選択してください。" }
    if (sourceFps >= 59.99) return null
    val motion = "minterpolate=fps=60:mi_mode=mci:mc_mode=obmc:me_mode=bilat:me=epzs:search_param=16:scd=fdiff"
    if (!duration.isFinite() || duration <= 0.0) return motion
    val cloneSeconds = max(0.2, 3.0 / sourceFps)
    return String.format(
        Locale.US,
        "tpad=stop_mode=clone:stop_duration=%.6f,%s,trim=duration=%.6f",
        cloneSeconds,
        motion,
        duration
    )
}

/**
 * Accepts "n" or "n/d": "30000/1001" gives about 29.97, while "0/0" (NaN), "30/0" (infinity) or a
 * nonpositive result give null.
 */
internal fun frameRate(value: String): Double? =
    value.split('/').let { parts ->
        val numerator = parts.firstOrNull()?.toDoubleOrNull() ?: return@let null
        when (parts.size) {
            1 -> numerator
            2 -> numerator / (parts[1].toDoubleOrNull() ?: return@let null)
            else -> null
        }
    }?.takeIf { it.isFinite() && it > 0.0 }

internal fun canCopyVideo(
    codec: String,
    pixelFormat: String,
    selectedFps: String,
    averageFps: String,
    nominalFps: String
): Boolean {
    if (codec != "h264" || pixelFormat != "yuv420p") return false
    if (selectedFps == "元のまま") return true
    // The interpolated choice counts as 60; labels such as "30fps" lose the suffix before parsing.
    val selected = if (selectedFps == INTERPOLATED_FPS) 60.0
    else frameRate(selectedFps.removeSuffix("fps")) ?: return false
    val average = frameRate(averageFps) ?: return false
    val nominal = frameRate(nominalFps) ?: return false
    // 平均・公称フレームレートの両方が選択値と一致する場合のみコピーできる。
    return abs(average - selected) < 0.000001 && abs(nominal - selected) < 0.000001
}

internal fun conversionInputArgs(source: String, range: ResolvedSaveRange? = null): List<String> =
    // フィルターと入力処理のスレッド数を1に固定する。
    listOf(
        "-y", "-nostdin", "-hide_banner",
        "-filter_threads", "1", "-filter_complex_threads", "1", "-threads", "1"
    ) + (range?.inputArgs().orEmpty()) + listOf("-i", source)

internal fun videoEncodingArgs(copy: Boolean, selectedFps: String, motionFilter: String? = null): List<String> =
    if (copy) {
        listOf("-c:v", "copy")
    } else {
        // エンコードのスレッド数は常に2に固定する。
        listOf(
            "-c:v", "libx264",
            "-preset", "ultrafast",
            "-tune", "zerolatency",
            "-crf", "22",
            "-pix_fmt", "yuv420p",
            "-threads:v", "2"
        ) + when {
            // The motion filter already sets a 60fps output, so -r is left out.
            motionFilter != null -> listOf("-vf", motionFilter)
            selectedFps == "元のまま" -> emptyList()
            else -> listOf("-r", if (selectedFps == INTERPOLATED_FPS) "60" else selectedFps.removeSuffix("fps"))
        }
    }

internal fun interruptedStatus(status: String): Boolean = status in setOf(
    "ダウンロード中", "情報を確認中", "変換中", "端末へ保存中"
)
