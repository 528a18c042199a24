/*
 * Draws the update screen entirely from one ActivityUiState.Update value and hands every button
 * press to the matching ActivityUpdateCallbacks lambda, keeping no state of its own.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full screens of the app's own activities. */
object ActivityScreens {
    /** The update screen: progress while working, 「更新する」 when ready, the error and a retry when failed. */
    @Composable
    fun Update(state: ActivityUiState.Update, callbacks: ActivityUpdateCallbacks) {
        // The error colour is read once here so that the failed detail and the action detail below
        // use the same colour.
        val error = MaterialTheme.colorScheme.error
        Column(Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null version means there is no release, and the title says so.
            Text(state.version?.let { "Youtube Pandora! $it に更新" } ?: "進行中の更新はありません", style = MaterialTheme.typography.titleLarge)
            // Bytes are divided by 1,048,576, so 5,242,880 shows "約5.0 MB". A size of zero or less
            // hides the line.
            if (state.size > 0) Text("約%.1f MB".format(state.size / 1048576.0))
            when (state.stage) {
                // While working with no version, nothing is drawn for the stage.
                ActivityUiState.UpdateStage.WORKING -> if (state.version != null) {
                    val progress = state.progress
                    // The local copy lets the lambda read a non-null Float. A null progress falls
                    // to the indeterminate bar.
                    if (progress != null) LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                ActivityUiState.UpdateStage.READY -> {
                    // Install is blocked by any of the three busy flags. The hint below covers
                    // only busy and remoteActionBusy, because installBusy concerns the install
                    // itself.
                    Button(callbacks.onInstall, enabled = !state.installBusy && !state.busy && !state.remoteActionBusy) { Text("更新する") }
                    if (state.busy || state.remoteActionBusy) Text("実行中の処理が終わると更新できます。")
                }
                ActivityUiState.UpdateStage.FAILED -> Button(callbacks.onRetry) { Text("再試行") }
            }
            // The detail is shown in the error colour only in FAILED and uses onSurface in every
            // other stage.
            state.detail?.let { Text(it, color = if (state.stage == ActivityUiState.UpdateStage.FAILED) error else MaterialTheme.colorScheme.onSurface) }
            if (state.recovered) Text("差分を利用できなかったため、APK全体を取得しました。")
            state.actionDetail?.let { Text(it, color = error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(callbacks.onSettings) { Text("アプリ情報") }
                // Discard appears only when there is a version and is disabled while an install is
                // busy.
                if (state.version != null) TextButton(callbacks.onDiscard, enabled = !state.installBusy) { Text("破棄") }
                TextButton(callbacks.onClose) { Text("閉じる") }
            }
        }
    }
}
