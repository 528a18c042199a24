/*
 * One log record; createdAt aliases time, and displayText joins level, stage and message.
 */
package io.github.lordezo.pandora

data class LogEntry(
    val time: Long,
    val level: String,
    val stage: String,
    val message: String,
) {
    val createdAt: Long get() = time
    val displayText: String get() = "[$level] $stage\n$message"
}
