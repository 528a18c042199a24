/*
 * Reports why this app's main process ended on earlier runs, and logs memory snapshots on request.
 * Each call of reportPreviousExit reads the OS exit history and keeps records newer than a
 * timestamp stored in the "diagnostic-exits" preferences. It logs those records oldest first, with
 * severity chosen by exit reason, then stores the newest timestamp so later calls skip records
 * already logged. Any exception, including a missing ActivityManager, becomes a single info line
 * instead of propagating.
 */
package io.github.lordezo.pandora

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Android が残したプロセス終了記録とメモリー状況を診断ログへ書く。終了記録はAPI30未満では何もしない。 */
object ProcessDiagnostics {
    fun reportPreviousExit(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val prefs = context.getSharedPreferences("diagnostic-exits", Context.MODE_PRIVATE)
            // With no stored value the window is the last 86_400_000 ms, i.e. 24 hours. The
            // default is computed at each call, so until a record is logged every call looks back
            // 24 hours from now.
            val since = prefs.getLong("last_timestamp", System.currentTimeMillis() - 86_400_000L)
            val manager = context.getSystemService(ActivityManager::class.java)!!
            // PID 0 requests records for every process of the package, capped at 10. The filter
            // keeps only the main process, and the strict ">" drops the record whose timestamp was
            // saved last time. Sorting ascending makes the last element the newest.
            val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
                .filter { it.processName == context.packageName && it.timestamp > since }
                .sortedBy { it.timestamp }
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            exits.forEach { exit ->
                val reason = when (exit.reason) {
                    ApplicationExitInfo.REASON_EXIT_SELF -> "プロセス自身による終了"
                    ApplicationExitInfo.REASON_SIGNALED -> "シグナルによる終了（原因は未確定）"
                    ApplicationExitInfo.REASON_LOW_MEMORY -> "メモリー不足による終了"
                    ApplicationExitInfo.REASON_CRASH -> "アプリの例外による終了"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "ネイティブ処理のクラッシュ"
                    ApplicationExitInfo.REASON_ANR -> "応答なし（ANR）"
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "リソース使用上限"
                    ApplicationExitInfo.REASON_USER_REQUESTED -> "ユーザー操作等による終了"
                    ApplicationExitInfo.REASON_USER_STOPPED -> "ユーザーによる停止"
                    ApplicationExitInfo.REASON_OTHER -> "OSによるその他の終了"
                    else -> "その他・不明"
                }
                val message = buildString {
                    append(formatter.format(Date(exit.timestamp)))
                    append(" / ").append(reason)
                    append(" / reason=").append(exit.reason)
                    append(" status=").append(exit.status)
                    append(" / PSS=").append(exit.pss).append(" KiB")
                    append(" RSS=").append(exit.rss).append(" KiB")
                    append(" / ").append(exit.description.orEmpty())
                }
                // Memory kills, crashes, ANRs, signals and resource limits are logged as errors;
                // every other reason, including unmapped ones, is logged as info.
                if (exit.reason in setOf(
                        ApplicationExitInfo.REASON_LOW_MEMORY,
                        ApplicationExitInfo.REASON_CRASH,
                        ApplicationExitInfo.REASON_CRASH_NATIVE,
                        ApplicationExitInfo.REASON_ANR,
                        ApplicationExitInfo.REASON_SIGNALED,
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)) {
                    AppLog.errorMessage("Androidの終了記録", message)
                } else {
                    AppLog.info("Androidの終了記録", message)
                }
            }
            // The timestamp is written only when something was reported, so an empty result leaves
            // the stored value unchanged.
            exits.lastOrNull()?.let { prefs.edit().putLong("last_timestamp", it.timestamp).apply() }
            if (exits.isEmpty()) AppLog.info("Androidの終了記録", "未記録の終了情報はありません（OSが理由を残さない場合もあります）。")
        }.onFailure { AppLog.info("Androidの終了記録", "取得できません: ${it.message}") }
    }

    fun memory(context: Context, stage: String) {
        // Unlike reportPreviousExit, failures here are dropped without any log line.
        runCatching {
            val info = ActivityManager.MemoryInfo()
            context.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(info)
            // Debug.getPss is already in KiB, while availMem is in bytes; integer division
            // truncates, e.g. 1_572_864 bytes logs as 1 MiB.
            AppLog.info("メモリー", "$stage / 本体PSS=${Debug.getPss()} KiB / システム空き=${info.availMem / 1_048_576L} MiB / lowMemory=${info.lowMemory}")
        }
    }
}
