/*
 * Immutable music node carrying an id, display text, an optional library entry, a group and an
 * album.
 */
package io.github.lordezo.pandora

data class CarMusicNode(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val entry: LibraryEntry? = null,
    val group: String = "",
    val album: String? = null
)
