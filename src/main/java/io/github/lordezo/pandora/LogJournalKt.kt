@file:JvmName("LogJournalKt")

package io.github.lordezo.pandora

import java.net.URI

fun cleanLog(value: String, maxCharacters: Int = 4_000, keepStart: Boolean = false): String {
    // URLs are reduced to their host, so paths and query tokens never reach the log.
    val withoutUrls = value.replace(Regex("https?://[^\\s\"<>]+", RegexOption.IGNORE_CASE)) { match ->
        runCatching { URI(match.value).host }.getOrNull()
            ?.let { "https://$it/[URL非表示]" } ?: "[URL非表示]"
    }
    val redacted = withoutUrls
        .replace(Regex("(?im)\\b(authorization|cookie|set-cookie|password|access_token|refresh_token|token|signature)\\s*[:=]\\s*[^\\r\\n]+"), "$1=[非表示]")
    val withoutAnsiColors = redacted.replace(Regex("\\u001B\\[[0-9;]*[A-Za-z]"), "")
    // keepStart keeps the head of the text; otherwise the newest tail is kept.
    return if (keepStart) withoutAnsiColors.take(maxCharacters) else withoutAnsiColors.takeLast(maxCharacters)
}
