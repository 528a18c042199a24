/*
 * Holds one library media item and derives its category and dubbing label from MIME type, size and
 * flags.
 */
package io.github.lordezo.pandora

/** ライブラリに並ぶメディア 1 件。 */
data class LibraryEntry(
    val uri: String,
    val title: String,
    val mime: String,
    val durationMs: Long = 0L,
    val added: Long = 0L,
    val imported: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val autoDubbed: Boolean = false,
    val artist: String = "",
    val album: String = "",
    val albumArtist: String = "",
    val track: Int = 0,
    val disc: Int = 0,
) {
    val video get() = mime.startsWith("video/")
    /**
     * Counts only portrait video: 1080 wide and 1920 high is short, while a width of 0 (unknown)
     * never is.
     */
    val short get() = video && width > 0 && height > width
    val category get() = when {
        !video -> "音楽"
        short -> "ショート"
        else -> "動画"
    }
    val dubbingLabel get() = "オートダビング版".takeIf { video && autoDubbed }
}
