/*
 * Two library sections, each pairing a display label with a MIME wildcard.
 */
package io.github.lordezo.pandora

enum class LibrarySection(val label: String, val mime: String) {
    VIDEO("動画", "video/*"),
    MUSIC("音楽", "audio/*"),
}
