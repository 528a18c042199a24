/*
 * Derives a glass tint and a lighter accent from an optional source color, and draws a tinted
 * glass background behind composable content. PlaybackColorGlass keeps one ArtworkGlassDrawable
 * per color and density, sizes it to the box on every draw, and defaults child content color to
 * white.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity

internal fun artworkGlassTint(source: Color?): Color =
    readableGlassTint(source ?: Color(0xFF4388FF))

internal fun artworkGlassAccent(source: Color?): Color {
    // The accent is the source moved 72% toward white. It is kept only if libraryContrast against
    // the tint composited over white reaches 3; otherwise plain white is used.
    val lifted = lerp(source ?: Color(0xFF4388FF), Color.White, 0.72f)
    val resolved = artworkGlassTint(source).compositeOver(Color.White)
    return if (libraryContrast(lifted, resolved) >= 3f) lifted else Color.White
}

@Composable
internal fun PlaybackColorGlass(
    color: Color?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val density = LocalDensity.current.density
    // Rebuilt only when color or density changes; a null color falls back to the default tint.
    val background = remember(color, density) {
        ArtworkGlassDrawable(null, artworkGlassTint(color), density)
    }
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Box(
            modifier.drawWithCache {
                onDrawBehind {
                    background.setBounds(0, 0, size.width.toInt(), size.height.toInt())
                    background.draw(drawContext.canvas.nativeCanvas)
                }
            },
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}
