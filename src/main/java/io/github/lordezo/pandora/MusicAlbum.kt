/*
 * Holds an album's tracks and identity; a lookup key matches either its current id or any of its
 * legacy ids.
 */
package io.github.lordezo.pandora

internal data class MusicAlbum(
    val id: String,
    val name: String,
    val artist: String,
    val tracks: List<LibraryEntry>,
    val manual: Boolean = false,
    val legacyIds: Set<String> = emptySet(),
) {
    fun matches(key: String): Boolean = id == key || key in legacyIds
}
