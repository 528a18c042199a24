package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

fun libraryThumbnailColor(pixels: IntArray): Color? {
    // Only pixels with at least half alpha are counted.
    val samples = pixels.filter { it ushr 24 >= 128 }
    if (samples.isEmpty()) return null
    val colorful = samples.filter(::isChromaticPixel)
    // Colourful pixels win only if they are at least 3% of the opaque samples, so 30 of 1000;
    // otherwise greys are averaged too.
    val usable = colorful.takeIf { it.size >= samples.size * 0.03f } ?: samples
    // Quantize to four bits per channel before counting the most common colour
    val buckets = usable.groupBy { color -> ((color ushr 20) and 15) * 256 + ((color ushr 12) and 15) * 16 + ((color ushr 4) and 15) }
    val dominant = buckets.values.maxBy { it.size }
    val red = dominant.sumOf { (it ushr 16) and 255 } / dominant.size
    val green = dominant.sumOf { (it ushr 8) and 255 } / dominant.size
    val blue = dominant.sumOf { it and 255 } / dominant.size
    return Color(red, green, blue)
}

private fun isChromaticPixel(color: Int): Boolean {
    val red = (color ushr 16) and 255
    val green = (color ushr 8) and 255
    val blue = color and 255
    val high = maxOf(red, green, blue)
    val low = minOf(red, green, blue)
    // Very dark and desaturated pixels do not count as chromatic
    return high >= 32 && (high - low).toFloat() / high >= 0.18f
}

fun libraryThumbnailColor(bitmap: Bitmap): Color? {
    val pixels = ArrayList<Int>(1024)
    // This samples about a 32 by 32 grid; a width of 1000 gives a step of 31 and 33 columns.
    val stepX = maxOf(1, bitmap.width / 32)
    val stepY = maxOf(1, bitmap.height / 32)
    for (y in 0 until bitmap.height step stepY) {
        for (x in 0 until bitmap.width step stepX) {
            pixels.add(bitmap.getPixel(x, y))
        }
    }
    return libraryThumbnailColor(pixels.toIntArray())
}

/**
 * The image's accent for the given theme: its dominant colour (the app's blue when it has none),
 * lifted a little towards white on a dark theme.
 */
fun accentColor(bitmap: Bitmap, dark: Boolean): Color {
    val color = libraryThumbnailColor(bitmap) ?: Color(0xFF4388FF)
    return if (dark) lerp(color, Color.White, 0.12f) else color
}

fun libraryContrast(a: Color, b: Color): Float {
    val brightest = maxOf(a.luminance(), b.luminance())
    val darkest = minOf(a.luminance(), b.luminance())
    // This is the WCAG contrast ratio, from 1 to 21, where 4.5 is the threshold used for text.
    return (brightest + .05f) / (darkest + .05f)
}

fun libraryTextColor(background: Color): Color {
    // On a tie, white is chosen.
    return if (libraryContrast(Color.White, background) >= libraryContrast(Color.Black, background)
    ) Color.White else Color.Black
}

fun libraryPalette(source: Color?, dark: Boolean): LibraryPalette {
    val accent = (source ?: Color(0xFF6B7280)).copy(alpha = 1f)
    val neutral = if (dark) Color.Black else Color.White
    val surface = lerp(accent, neutral, if (dark) .45f else .78f)
    val content = libraryTextColor(surface)
    val detail = lerp(content, surface, .14f)
    return LibraryPalette(
        surface = surface,
        content = content,
        // The detail colour falls back to the content colour when it is not readable
        detail = detail.takeIf { libraryContrast(it, surface) >= 4.5f } ?: content,
    )
}

/**
 * NaN or infinite input falls back to 0.45, and the 0.85 cap keeps panels at least 15% opaque.
 */
fun libraryPanelTransparency(value: Float): Float = value.takeIf { it.isFinite() }
    ?.coerceIn(0f, .85f) ?: .45f

fun libraryGlassTint(
    palette: LibraryPalette,
    backgrounds: List<Color> = listOf(Color.Black, Color.White),
    transparency: Float = .45f,
): Color {
    val panelTransparency = libraryPanelTransparency(transparency)
    // Increase opacity step by step until both labels are readable over every background
    for (step in 0..34) {
        // Alpha starts at 1 minus the transparency and rises by 0.025 per step, so from the 0.15
        // floor the 34th step reaches exactly 1.
        val candidate = palette.surface.copy(alpha = (1f - panelTransparency + step * .025f).coerceAtMost(1f))
        val readable = backgrounds.all { background ->
            val composite = candidate.compositeOver(background)
            libraryContrast(palette.content, composite) >= 4.5f && libraryContrast(palette.detail, composite) >= 4.5f
        }
        if (readable) return candidate
    }
    // If no alpha is readable on every background, the fully opaque surface is used.
    return palette.surface
}

fun libraryColorScheme(
    source: Color?,
    dark: Boolean,
    backgroundOverride: Color? = null,
): ColorScheme {
    // Start from Material's baseline role set and override only the themed roles
    val base = if (dark) darkColorScheme() else lightColorScheme()
    if (source == null) return base.copy(background = backgroundOverride ?: base.background)
    val palette = libraryPalette(source, dark)
    val surface = backgroundOverride ?: lerp(source.copy(alpha = 1f), if (dark) Color.Black else Color.White, .96f)
    val onSurface = libraryTextColor(surface)
    // Pull the accent towards the text colour until it is readable on the background
    var primary = source.copy(alpha = 1f)
    // Up to 32 moves of 12% each towards the text colour, falling back to the text colour itself
    // if still unreadable.
    repeat(32) {
        if (libraryContrast(primary, surface) < 4.5f) {
            primary = lerp(primary, onSurface, .12f)
        }
    }
    if (libraryContrast(primary, surface) < 4.5f) primary = onSurface
    return base.copy(
        primary = primary,
        onPrimary = libraryTextColor(primary),
        primaryContainer = palette.surface,
        onPrimaryContainer = palette.content,
        secondaryContainer = palette.surface,
        onSecondaryContainer = palette.content,
        background = surface,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        outline = lerp(onSurface, surface, .35f),
    )
}
