/*
 * Update-check progress: a running flag, any release found, a message and a failure flag.
 */
package io.github.lordezo.pandora

data class UpdateState(
    val checking: Boolean = false,
    val release: AppRelease? = null,
    val message: String = "",
    val failed: Boolean = false,
)
