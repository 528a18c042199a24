/*
 * A named playlist keyed by id that holds URI strings, empty by default.
 */
package io.github.lordezo.pandora

data class UserPlaylist(val id: String, val name: String, val uris: List<String> = emptyList())
