/*
 * Invoking this suspends on blurThumbnail for the held artwork with fixed arguments 96 and 12,
 * returning a nullable bitmap.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class BlurArtworkTask(
    private val artwork: Bitmap,
) {
    suspend operator fun invoke(scope: CoroutineScope): Bitmap? = blurThumbnail(
        artwork,
        96,
        12,
    )
}
