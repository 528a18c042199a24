/*
 * Holds one release: version, links, notes, preview flag, size, digest, optional delta.
 */
package io.github.lordezo.pandora

data class AppRelease(
    val version: String,
    val pageUrl: String,
    val downloadUrl: String,
    val notes: String,
    val preview: Boolean,
    val size: Long = 0,
    val digest: String = "",
    val delta: ApkDeltaRelease? = null
)
