/*
 * Holds one library folder's id, display name and item count.
 */
package io.github.lordezo.pandora

data class LibraryFolderRow(
    val id: String,
    val name: String,
    val count: Int
)
