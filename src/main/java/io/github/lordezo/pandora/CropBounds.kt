/*
 * Crop region given by left and top offsets and a single size.
 */
package io.github.lordezo.pandora

data class CropBounds(val left: Int, val top: Int, val size: Int)
