/*
 * Tags auto-dubbed output through command-line genre metadata arguments, and recognises that
 * marker when the genre is read back.
 */
package io.github.lordezo.pandora

const val AUTO_DUBBED_MARKER = "YoutubePandora:AutoDubbed:v1"

fun autoDubbedMetadataArgs(decision: AudioDecision?, hasAudio: Boolean): List<String> {
    return if (hasAudio && decision?.autoDubbed == true && !decision.original) {
        listOf("-metadata", "genre=$AUTO_DUBBED_MARKER")
    } else {
        emptyList()
    }
}

fun isAutoDubbedMetadata(genre: String?): Boolean {
    // Trailing NUL characters are trimmed along with whitespace before the comparison.
    return genre?.trim { it.isWhitespace() || it == '\u0000' } == AUTO_DUBBED_MARKER
}
