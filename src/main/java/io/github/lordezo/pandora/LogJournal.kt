/*
 * Keeps log entries in a two-file rotating journal and masks sensitive text. append writes to
 * current.log and moves it to previous.log when the size cap would be passed; read parses previous
 * and then current, so entries come out oldest first. cleanLog is separate: it hides URLs and
 * credential values and strips ANSI colour codes.
 */
package io.github.lordezo.pandora

import java.io.File
import java.net.URI
import java.util.Base64

class LogJournal(directory: File, private val maxBytes: Int = 128 * 1024) {
    private val current = File(directory, "current.log")
    private val previous = File(directory, "previous.log")

    init { directory.mkdirs() }

    // One tab-separated line per entry; the message is Base64 so it cannot break the line format.
    fun append(entry: LogEntry) {
        val line = "${entry.time}\t${entry.level}\t${entry.stage}\t${Base64.getEncoder().encodeToString(entry.message.toByteArray())}\n"
        // With the default 131072-byte cap, a 131000-byte file plus a 100-byte line triggers
        // rotation; previous is overwritten, so only two files' worth of entries is kept.
        if (current.length() + line.toByteArray().size > maxBytes && current.exists()) {
            current.copyTo(previous, overwrite = true)
            current.writeText("")
        }
        current.appendText(line)
    }

    fun read(): List<LogEntry> = listOf(previous, current).flatMap { file ->
        if (!file.exists()) return@flatMap emptyList()
        file.readLines().mapNotNull { line ->
            runCatching {
                val cells = line.split('\t', limit = 4)
                // A line with the wrong cell count, an unknown level, a bad time or bad Base64 is
                // dropped silently; only the last 300 entries are returned.
                require(cells.size == 4 && cells[1] in listOf("INFO", "ERROR", "WARN"))
                LogEntry(cells[0].toLong(), cells[1], cells[2], String(Base64.getDecoder().decode(cells[3])))
            }.getOrNull()
        }
    }.takeLast(300)

    fun clear() = listOf(current, previous).forEach {
        check(!it.exists() || it.delete()) { "ログを消去できません。" }
    }
}

fun cleanLog(value: String, maxCharacters: Int = 4_000, keepStart: Boolean = false): String {
    // Each URL is reduced to its host, and it is hidden completely if no host can be parsed.
    val withoutUrls = value.replace(Regex("https?://[^\\s\"<>]+", RegexOption.IGNORE_CASE)) { match ->
        runCatching { URI(match.value).host }.getOrNull()
            ?.let { "https://$it/[URL非表示]" } ?: "[URL非表示]"
    }
    val redacted = withoutUrls
        .replace(Regex("(?im)\\b(authorization|cookie|set-cookie|password|access_token|refresh_token|token|signature)\\s*[:=]\\s*[^\\r\\n]+"), "$1=[非表示]")
    val withoutAnsiColors = redacted.replace(Regex("\\u001B\\[[0-9;]*[A-Za-z]"), "")
    return if (keepStart) withoutAnsiColors.take(maxCharacters) else withoutAnsiColors.takeLast(maxCharacters)
}
