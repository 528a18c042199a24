/*
 * Wraps libraryThumbnailColor for optional artwork and returns null when there is no bitmap;
 * PlayerActivity runs it on Dispatchers.Default.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap

import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

internal class PlayerActivityThumbnailColor(private val art: Bitmap?) {
    suspend operator fun invoke(scope: CoroutineScope): Color? {
        var out: Color? = null
        if (art != null) out = libraryThumbnailColor(art)
        return out
    }
}
