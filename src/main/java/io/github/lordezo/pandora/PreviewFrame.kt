/*
 * Pairs a loading flag with an optional bitmap; by default it starts out loading, with no image.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap

internal data class PreviewFrame(
    val loading: Boolean = true,
    val image: Bitmap? = null
)
