/*
 * Holds one release's tag, draft and preview flags, notes and files.
 */
package io.github.lordezo.pandora

internal data class ReleaseCandidate(
    val tag: String,
    val draft: Boolean,
    val preview: Boolean,
    val notes: String,
    val assets: List<ReleaseAsset>,
)
