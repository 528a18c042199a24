/*
 * Describes one audio track. A role listed in AUDIO_ROLES decides the original and auto-dubbed
 * flags; otherwise the note text decides them.
 */
package io.github.lordezo.pandora

data class AudioTrack(
    val codec: String,
    val language: String,
    val note: String = "",
    val role: String = "",
    val formatId: String = "",
) {
    val hasAudio: Boolean
        get() = codec.isNotBlank() && codec !in listOf("none", "null", "NA")

    val original: Boolean
        get() = if (role in AUDIO_ROLES) role == "original" else isOriginalAudioNote(note)

    val autoDubbed: Boolean
        get() = if (role in AUDIO_ROLES) {
            role == "dubbed-auto"
        } else {
            // A note that also reads as original is not counted as auto-dubbed.
            isAutoDubbedAudioNote(note) && !original
        }
}
