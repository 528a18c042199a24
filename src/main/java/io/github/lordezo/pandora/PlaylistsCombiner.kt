/*
 * Returns sources and playlists unchanged as a Pair.
 */
package io.github.lordezo.pandora

suspend fun combinePlaylists(
  sources: Map<String, String>,
  playlists: List<UserPlaylist>,
): Pair<Map<String, String>, List<UserPlaylist>> = sources to playlists
