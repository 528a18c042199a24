/*
 * Shows app-update and extractor-update notices. UpdatePrompt follows the lifecycle, AppUpdates,
 * Store and extractor state, runs a silent check each time the screen resumes, and decides which
 * prompt appears. UpdateDialog shows either a plain message or release details with download
 * buttons. The open and download helpers start activities and send any failure text back into the
 * dialog's openError state.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** 2系統の新版確認をまとめて表示する通知。
 *  復帰のたびにサイレント確認を行い、理由なしで失敗した場合は一定時間後に再実行する。
 */
@Composable
fun UpdatePrompt(foreground: Boolean = true) {
    // Collecting currentStateFlow makes the composable recompose on every lifecycle change, so
    // resumed follows the screen going in and out of RESUMED.
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState().value
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val state by AppUpdates.state.collectAsStateWithLifecycle()
    val store by Store.state.collectAsStateWithLifecycle()
    val owner = ExtractorUpdates.owner(LocalContext.current)
    val extractor by owner.state.collectAsStateWithLifecycle()
    // Keyed on resumed, so the effect restarts on every return to RESUMED and is cancelled when
    // the screen leaves it, which also cancels a pending delay and retry.
    LaunchedEffect(resumed) {
        if (!resumed) return@LaunchedEffect
        AppUpdates.check()
        // 失敗理由が空欄の場合だけ短い間隔で再取得する。詳細付きの公開エラーは繰り返し叩かない。
        val result = AppUpdates.state.first { !it.checking }
        if (result.failed && result.message.isEmpty()) {
            delay(30_000)
            AppUpdates.retryFailedCheck()
        }
    }
    // アプリ更新の確認・通知が出ていない間だけ抽出器側の通知を有効にする。
    val active = foreground && (extractor.updating || !(state.checking || state.release != null || state.message.isNotEmpty()))
    ExtractorUpdatePrompt(resumed, active)
    // && binds tighter than ||, so the last clause hides the dialog only when there is no release
    // and the message is empty. Store or extractor work also hides it.
    if (!resumed || !foreground || store.busy || extractor.updating || state.release == null && state.message.isEmpty()) return
    UpdateDialog(state, AppUpdates::dismiss)
}

/** 新版がなければメッセージ、新版時は詳細と取得操作を表示する。チェック実行はUpdatePrompt側で一元管理する。 */
@Composable
fun UpdateDialog(state: UpdateState, dismiss: () -> Unit) {
    val context = LocalContext.current
    // Holds the failure text reported by open or download. Blank text hides the error line below.
    var openError by remember { mutableStateOf("") }
    val release = state.release
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (release != null) TextButton(onClick = remember(release, context, dismiss) { { download(release, context, dismiss, { openError = it }) } }) { Text("ダウンロード") } else TextButton(onClick = dismiss) { Text("OK") }
        },
        dismissButton = { if (release != null) TextButton(onClick = dismiss) { Text("閉じる") } },
        title = { Text(if (release != null) if (release.version.contains("-beta.")) "ベータ版をダウンロード" else "リリース版をダウンロード" else "バージョンチェック") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Without a release, only state.message is shown, for example the outcome of a check
            // that found nothing.
            if (release != null) {
                Text("現在 0.4.36 → ${release.version}" + if (release.preview) "（試用版）" else "")
                release.delta?.let {
                    // Sizes are bytes converted to MiB, for example 5242880 becomes 5.0.
                    Text("差分更新 約%.1f MB（通常 約%.1f MB）。利用できない場合はAPK全体を取得します。".format(it.size / 1048576.0, release.size / 1048576.0), fontSize = 12.sp)
                    // forceFull strips the delta, so this always fetches the full APK.
                    OutlinedButton(onClick = remember(release, context, dismiss) { { download(release, context, dismiss, { openError = it }, forceFull = true) } }) { Text("通常APKを取得") }
                }
                Text(release.notes, fontSize = 13.sp); Text("アプリ内でAPKを取得し、Androidの更新確認画面を開きます。設定・キューは引き継ぎます。", fontSize = 12.sp)
                TextButton(onClick = remember(context, release) { { open(context, release.pageUrl) { openError = it } } }) { Text("リリースページを開く") }
            } else Text(state.message)
            if (openError.isNotBlank()) Text(openError, color = MaterialTheme.colorScheme.error)
        } },
    )
}

/**
 * runCatching keeps a missing browser from crashing the UI and turns the failure into dialog text
 * instead.
 */
private fun open(context: Context, url: String, report: (String) -> Unit) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.onFailure { report("ブラウザーを開けませんでした。GitHubのリリースページから更新してください。") }
/**
 * A null release does nothing and reports nothing.
 */
private fun download(release: AppRelease?, context: Context, dismiss: () -> Unit, report: (String) -> Unit, forceFull: Boolean = false) = runCatching {
    release?.let {
        // 差分を外すとAPK全体を取得する。
        openAppUpdate(context, if (forceFull) it.copy(delta = null) else it)
        // Runs only if openAppUpdate returns without throwing. On failure the dialog stays open
        // and shows the exception message, or nothing extra if that message is null.
        dismiss()
    }
}.onFailure { report("更新画面を開けませんでした。${it.message.orEmpty()}") }
