package io.github.lordezo.pandora

/**
 * Readers and writers of this value must use the same key string.
 */
const val PLAYBACK_ARTWORK_REVISION = "pandora.playbackArtworkRevision"
