/*
 * Styles Media3's built-in PlayerView controls from an artwork color. playbackAccent derives a
 * readable accent, and stylePlaybackControls applies it to the control icons and time bar. It also
 * applies a dark rounded backdrop, a glass bottom bar and white time labels. PlayerActivity calls
 * it with null while artwork loads, then again with the artwork color.
 */
package io.github.lordezo.pandora

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView

/**
 * Readable accent for playback controls: start from album art (or a default
 * blue without it) and lighten it until it clears a simple contrast bar
 * against a dark surface.
 */
fun playbackAccent(source: Color?): Color {
    // Alpha is forced to 1 so a translucent source does not weaken the contrast check.
    val base = (source ?: Color(0xFF4388FF)).copy(alpha = 1f)
    val glass = Color(0xFF242424)
    // Tries 21 candidates, moving in steps of 5% from the base toward white, and keeps the first
    // with contrast of at least 3 against the dark glass. Step 20 is pure white. If no candidate
    // passes, first throws.
    return (0..20).asSequence()
        .map { step -> lerp(base, Color.White, step / 20f) }
        .first { candidate -> libraryContrast(candidate, glass) >= 3f }
}

/** Apply an artwork-derived glass/accent treatment to the built-in Media3 controls. */
fun stylePlaybackControls(view: PlayerView, source: Color?) {
    val glass = artworkGlassTint(source)
    val accent = playbackAccent(source)
    view.findViewById<View>(androidx.media3.ui.R.id.exo_center_controls)?.background =
        GradientDrawable().apply {
            // Mostly opaque black behind the center buttons, with 24dp corners converted to
            // pixels.
            setColor(0xDB000000.toInt())
            cornerRadius = 24f * view.resources.displayMetrics.density
        }
    listOf(
        androidx.media3.ui.R.id.exo_play_pause,
        androidx.media3.ui.R.id.exo_prev,
        androidx.media3.ui.R.id.exo_next,
    ).mapNotNull { view.findViewById<ImageView>(it) }.forEach { icon ->
        icon.imageTintList = ColorStateList.valueOf(accent.toArgb())
    }
    view.findViewById<View>(androidx.media3.ui.R.id.exo_bottom_bar)?.background =
        ArtworkGlassDrawable(null, glass, view.resources.displayMetrics.density)
    listOf(androidx.media3.ui.R.id.exo_position, androidx.media3.ui.R.id.exo_duration)
        .mapNotNull { view.findViewById<TextView>(it) }
        .forEach { label -> label.setTextColor(Color.White.toArgb()) }
    // The time bar keeps the full accent for the played part and scrubber, 60% alpha for buffered
    // and 22% for unplayed.
    view.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.apply {
        background = null
        setPlayedColor(accent.toArgb())
        setScrubberColor(accent.toArgb())
        setBufferedColor(accent.copy(alpha = 0.60f).toArgb())
        setUnplayedColor(accent.copy(alpha = 0.22f).toArgb())
    }
}
