/*
 * Holds one saved file's source key, format, URI and optional range.
 */
package io.github.lordezo.pandora

data class SavedDownload(val source: String, val format: String, val uri: String, val range: String = "")
