/*
 * Defines the playback visual effects, each with a stored id and a display label, and decides
 * which of them follow the bass level. fromId maps the id "bass_100hz" to BASS and any unknown id
 * to WAVE. notificationWaveHeight gives the height of the notification-style wave at one x
 * position.
 */
package io.github.lordezo.pandora

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

enum class PlaybackEffect(val id: String, val label: String) {
    WAVE("wave", "従来の波"),
    NOTIFICATION("notification", "通知センター風"),
    BASS("bass_80hz", "80Hz低音連動"),
    BARS("spectrum_bars", "縦棒スペクトラム");

    fun reactsToBass(notificationBass: Boolean): Boolean =
        this == BARS || this == BASS || this == NOTIFICATION && notificationBass

    companion object {
        fun fromId(id: String): PlaybackEffect =
            if (id == "bass_100hz") BASS else entries.firstOrNull { it.id == id } ?: WAVE
    }
}

fun playbackBassEnabled(p: Preferences): Boolean =
    p.libraryPlayerWave &&
        PlaybackEffect.fromId(p.libraryPlayerEffect).reactsToBass(p.libraryNotificationBass)

fun notificationWaveHeight(
    x: Float,
    played: Float,
    wavelength: Float,
    amplitude: Float,
    phase: Float
): Float {
    // The result is 0 outside the open range between 0 and played, and for any non-finite input or
    // a wavelength or amplitude that is not positive.
    if (
        !x.isFinite() ||
        !played.isFinite() ||
        !wavelength.isFinite() ||
        !amplitude.isFinite() ||
        !phase.isFinite() ||
        x <= 0f ||
        x >= played ||
        wavelength <= 0f ||
        amplitude <= 0f
    ) return 0f
    // Fades the wave in and out over 0.22 wavelengths at each end of the played span. Example:
    // wavelength 100, x 11, played 500 gives 11/22 = 0.5.
    val edge = min(1f, min(x, played - x) / (0.22f * wavelength)).coerceAtLeast(0f)
    // The sine is mapped to 0..1 and raised to the power 1.7, which narrows the peaks; phase is
    // counted in whole cycles. For example, a sine of 0 gives 0.5^1.7 ≈ 0.31.
    val raw = (sin((x.toDouble() / wavelength + phase) * (PI * 2.0)) * 0.5 + 0.5).pow(1.7)
    return (raw * amplitude * edge).toFloat()
}
