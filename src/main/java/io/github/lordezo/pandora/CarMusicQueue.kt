/*
 * Pairs a list of library entries with an index; nothing here range-checks the index.
 */
package io.github.lordezo.pandora

data class CarMusicQueue(val entries: List<LibraryEntry>, val index: Int)
