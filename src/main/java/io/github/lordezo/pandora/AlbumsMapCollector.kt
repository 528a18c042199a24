package io.github.lordezo.pandora

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the albums of each emitted [LibraryCollections] downstream. */
@Suppress("UNCHECKED_CAST")
internal class AlbumsMapCollector(
    private val unsafeFlow: FlowCollector<List<UserPlaylist>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Throws ClassCastException if upstream emits anything other than a LibraryCollections.
        unsafeFlow.emit((value as LibraryCollections).albums)
    }
}
