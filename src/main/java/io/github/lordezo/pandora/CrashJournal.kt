/*
 * Keeps at most one pending crash report in a single file. write overwrites it, read returns it as
 * an ERROR LogEntry, and clear deletes it. Each report lists up to eight distinct causes, then
 * gives each cause's first 16 frames and first three suppressed exceptions, all passed through
 * cleanLog with a 16,000 limit.
 */
package io.github.lordezo.pandora

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap

class CrashJournal(directory: File) {
    private val pending = File(directory, "pending-crash.txt")

    fun write(thread: Thread, error: Throwable, version: String, stage: String) {
        // The identity set drops repeats when causes form a cycle, and take(8) bounds the walk, so
        // a cycle yields fewer than eight entries.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val chain = generateSequence(error) { it.cause }
            .take(8)
            .filter(seen::add)
            .toList()
        val text = buildString {
            appendLine("Youtube Pandora! $version / thread=${thread.name.take(120)}")
            appendLine("直前の処理: ${stage.take(300)}")
            appendLine("未処理の例外（実際に終了を起こした例外）:")
            chain.forEachIndexed { index, cause ->
                appendLine("原因[$index] ${cause::class.java.name}: ${cause.message.orEmpty().take(1_000)}")
            }
            chain.forEachIndexed { index, cause ->
                appendLine("スタック[$index] ${cause::class.java.name}")
                cause.stackTrace.take(16).forEach { appendLine("  at $it") }
                // For example, 40 frames prints 16 and notes 24 omitted.
                val omitted = cause.stackTrace.size - 16
                if (omitted > 0) appendLine("  …残り $omitted フレーム省略")
                cause.suppressed.take(3).forEach {
                    appendLine("  suppressed: ${it::class.java.name}: ${it.message.orEmpty().take(250)}")
                }
            }
        }
        pending.parentFile!!.mkdirs()
        FileOutputStream(pending).use {
            it.write(cleanLog(text, 16_000, true).toByteArray())
            // sync pushes the bytes to storage before the crashing process ends.
            it.fd.sync()
        }
    }

    @Throws(IOException::class)
    fun read(): LogEntry? {
        if (!pending.exists()) return null
        // Files over 64 KiB throw instead of being read whole.
        if (pending.length() > 64 * 1024) throw IllegalArgumentException("クラッシュ記録が上限を超えています。")
        return LogEntry(
            pending.lastModified(),
            "ERROR",
            "クラッシュ詳細",
            pending.readText()
        )
    }

    fun clear() {
        check(!pending.exists() || pending.delete()) { "クラッシュ記録を整理できません。" }
    }
}
