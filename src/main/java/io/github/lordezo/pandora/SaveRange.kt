package io.github.lordezo.pandora

/**
 * Defaults give a disabled range from zero with no end value.
 */
data class SaveRange(
    val enabled: Boolean = false,
    val startSeconds: Long = 0L,
    val endSeconds: Long? = null,
)
