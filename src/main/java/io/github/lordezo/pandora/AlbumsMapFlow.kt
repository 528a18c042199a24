/*
 * Adapts a flow of LibraryCollections into a flow of their album lists by wrapping each downstream
 * collector in AlbumsMapCollector.
 */
package io.github.lordezo.pandora

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
private class AlbumsMapFlow(
    private val upstream: Flow<LibraryCollections>,
) : Flow<List<UserPlaylist>> {
    override suspend fun collect(collector: FlowCollector<List<UserPlaylist>>) =
        upstream.collect(AlbumsMapCollector(collector))
}
