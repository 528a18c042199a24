package io.github.lordezo.pandora

data class LogSnapshot(
    val entries: List<LogEntry> = emptyList(),
    val storageWarning: String = "",
) { val errors: Int get() = entries.count { it.level == "ERROR" } }
