/*
 * Keeps a capped in-memory log in state and mirrors each entry to an on-disk journal. Journal
 * access and every state update made by init, record and clear run on one single-thread executor,
 * so they apply in submission order without locking. init's task moves any pending crash record
 * into the journal and then loads the journal, replacing entries queued before that task.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

object AppLog {
    val state = MutableStateFlow(LogSnapshot())
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Null until init's task builds it; while null, record keeps entries in memory only.
     */
    private var journal: LogJournal? = null
    private var lastStage = ""
    private var lastProgress = 0L

    fun init(context: Context) {
        val directory = File(context.filesDir, "diagnostics")
        worker.execute {
            runCatching {
                journal = LogJournal(directory)
                val crashJournal = CrashJournal(directory)
                var warning = ""
                // Nested so an unreadable crash record only sets a warning and the journal still
                // loads.
                runCatching {
                    crashJournal.read()?.let {
                        journal!!.append(it)
                        // Cleared only after a successful append, so a failed append keeps the
                        // record for the next start.
                        crashJournal.clear()
                    }
                }.onFailure { warning = "クラッシュ詳細の読み込み失敗: ${it.toString().cleanLog()}" }
                state.value = LogSnapshot(journal!!.read(), warning)
            }.onFailure {
                state.value = LogSnapshot(storageWarning = "ログの読み込み失敗: ${it.toString().cleanLog()}")
            }
            ProcessDiagnostics.reportPreviousExit(context.applicationContext)
        }
        // Queued after init's task, so this line is appended to the loaded journal rather than
        // overwritten by the load.
        info("起動", "Youtube Pandora! 0.4.36 / Android ${Build.VERSION.RELEASE} " +
            "(API ${Build.VERSION.SDK_INT}) / ${Build.MANUFACTURER} ${Build.MODEL} / " +
            Build.SUPPORTED_ABIS.joinToString())
    }
    fun info(stage: String, message: String) = record("INFO", stage, message)
    fun error(stage: String, error: Throwable) = record("ERROR", stage, error.stackTraceToString())
    fun errorMessage(stage: String, message: String) = record("ERROR", stage, message)

    @Synchronized
    fun progress(stage: String, detail: String) {
        val now = System.nanoTime()
        // Repeats of the same stage within five seconds are dropped: calls at 0, 3 and 6 s log the
        // first and third, and a new stage always logs.
        if (stage == lastStage && now - lastProgress < 5_000_000_000L) return
        lastStage = stage
        lastProgress = now
        info(stage, detail)
    }

    private fun record(level: String, stage: String, message: String) {
        CrashDiagnostics.stage = stage
        val timestamp = System.currentTimeMillis()
        // Tabs and line breaks become spaces and the stage is cut to 50 characters, keeping it on
        // one line in text().
        val safeStage = stage.replace(Regex("[\\t\\r\\n]"), " ").take(50)
        val safeMessage = message.cleanLog()
        val entry = LogEntry(timestamp, level, safeStage, safeMessage)
        worker.execute {
            var warning = state.value.storageWarning
            runCatching { journal?.append(entry) }
                .onFailure { warning = "ログの保存失敗: ${it.toString().cleanLog()}" }
            // Keeps the newest 300, then drops the oldest until messages total at most 48,000
            // characters, always leaving one: 300 messages of 200 characters lose the oldest 60.
            val entries = (state.value.entries + entry).takeLast(300).toMutableList()
            var size = entries.sumOf { it.message.length }
            while (size > 48_000 && entries.size > 1) size -= entries.removeAt(0).message.length
            state.value = LogSnapshot(entries, warning)
        }
    }

    fun clear() {
        worker.execute {
            runCatching {
                journal?.clear()
                // Memory is emptied only after the journal clears, so a failure keeps the entries
                // and adds a warning.
                state.value = LogSnapshot()
            }.onFailure {
                state.value = state.value.copy(
                    storageWarning = "ログを消去できません: ${it.toString().cleanLog()}"
                )
            }
        }
    }

    fun text(errorsOnly: Boolean = false) = state.value.let { snapshot ->
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        buildString {
            appendLine("Youtube Pandora! Android 0.4.36 / エラー ${snapshot.errors} 件")
            appendLine("Android ${Build.VERSION.RELEASE} / ${Build.MANUFACTURER} ${Build.MODEL}")
            if (snapshot.storageWarning.isNotBlank()) appendLine(snapshot.storageWarning)
            snapshot.entries
                .filter { !errorsOnly || it.level == "ERROR" }
                .forEach { appendLine("${format.format(Date(it.time))} [${it.level}] ${it.stage}\n${it.message}") }
        }
    }
}

private fun String.cleanLog() = cleanLog(this)
