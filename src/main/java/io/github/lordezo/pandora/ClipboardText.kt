/*
 * Appends the trimmed copied text on its own line; a null or blank copy leaves current unchanged,
 * and a blank current is replaced outright.
 */
package io.github.lordezo.pandora

fun appendClipboardText(current: String, copied: String?): String {
    val text = copied?.trim().orEmpty()
    return when {
        text.isEmpty() -> current
        current.isBlank() -> text
        current.endsWith("\n") -> current + text
        else -> "$current\n$text"
    }
}
