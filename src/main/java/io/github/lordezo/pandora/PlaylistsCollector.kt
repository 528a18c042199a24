/*
 * On each emitted pair it invalidates the activity's artwork request, then calls updatePlayer. The
 * emitted values are ignored.
 */
package io.github.lordezo.pandora

import kotlinx.coroutines.flow.FlowCollector

class PlaylistsCollector(private val activity: PlayerActivity) : FlowCollector<Pair<Map<String, String>, List<UserPlaylist>>> {
    override suspend fun emit(value: Pair<Map<String, String>, List<UserPlaylist>>) {
        activity.artworkRequest.invalidate()
        activity.updatePlayer()
    }
}
