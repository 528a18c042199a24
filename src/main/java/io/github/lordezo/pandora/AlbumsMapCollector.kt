package io.github.lordezo.pandora

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the albums of each emitted [LibraryCollections] downstream. */
@Suppress("UNCHECKED_CAST")
internal class AlbumsMapCollector(
    private val downstream: FlowCollector<List<UserPlaylist>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Throws ClassCastException if upstream emits anything other than a LibraryCollections.
        downstream.emit((value as LibraryCollections).albums)
    }
}
