/*
 * Pairs a row's key with its title for index lookups.
 */
package io.github.lordezo.pandora

data class LibraryIndexRow(val key: String, val title: String)
