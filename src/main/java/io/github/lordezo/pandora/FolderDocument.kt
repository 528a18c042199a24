/*
 * Immutable value holding an item's id, name, optional MIME type and directory flag.
 */
package io.github.lordezo.pandora

data class FolderDocument(val id: String, val name: String, val mime: String?, val directory: Boolean)
