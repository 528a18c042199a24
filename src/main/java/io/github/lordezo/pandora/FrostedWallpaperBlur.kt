/*
 * Blurs a wallpaper bitmap through blurThumbnail, passing a fixed 80 and the caller's strength.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap

internal fun frostedWallpaperBlur(image: Bitmap, strength: Int): Bitmap {
    return blurThumbnail(image, 80, strength)
}
