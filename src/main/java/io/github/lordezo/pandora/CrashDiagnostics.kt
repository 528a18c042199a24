/*
 * Replaces the default uncaught-exception handler with a RecordingCrashHandler. Its callback
 * writes a CrashJournal entry under filesDir/diagnostics, and it keeps the previous handler, or a
 * fallback that kills the process and exits with status 10.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.os.Process
import java.io.File

internal object CrashDiagnostics {
    /**
     * Volatile so that a crashing thread reads the latest stage set by another thread.
     */
    @Volatile var stage = "アプリ起動"

    fun install(context: Context) {
        val file = File(context.filesDir, "diagnostics")
        val journal = CrashJournal(file)
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: Thread.UncaughtExceptionHandler { _, _ ->
            Process.killProcess(Process.myPid())
            kotlin.system.exitProcess(10)
        }
        Thread.setDefaultUncaughtExceptionHandler(
            RecordingCrashHandler({ thread, error ->
                journal.write(thread, error, BuildConfig.VERSION_NAME, stage)
            }, previous)
        )
    }
}
