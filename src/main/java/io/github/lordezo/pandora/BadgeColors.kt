/*
 * Darkens a colour toward black until its contrast ratio against white reaches 4.5. It takes 8
 * percent steps, at most 32 times, and falls back to black. The glass variant tests the tint at
 * 0.68 alpha composited over white instead.
 */
package io.github.lordezo.pandora

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

fun readableBadgeColor(source: Color): Color {
    var color = source.copy(alpha = 1f)
    repeat(32) {
        if ((color.luminance() + 0.05f).let { 1.05f / it } >= 4.5f) return color
        color = lerp(color, Color.Black, 0.08f)
    }
    return Color.Black
}

/**
 * Darkens a further 32 percent beyond the readable colour.
 */
fun strongBadgeColor(source: Color): Color =
    lerp(readableBadgeColor(source), Color.Black, 0.32f)

fun readableGlassTint(source: Color): Color {
    var color = source.copy(alpha = 1f)
    repeat(32) {
        val tint = color.copy(alpha = 0.68f)
        val background = tint.compositeOver(Color.White)
        if ((background.luminance() + 0.05f).let { 1.05f / it } >= 4.5f) return tint
        color = lerp(color, Color.Black, 0.1f)
    }
    return Color.Black.copy(alpha = 0.68f)
}
