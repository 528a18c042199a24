/*
 * Shows a Compose alert dialog about updating yt-dlp, built from the state flow of the object that
 * ExtractorUpdates.owner returns and from Store's app state. While the app is in the foreground it
 * runs a check, then a second one after a delay. The dialog shows only when state.latest is set,
 * an update is running or a message is pending. Its buttons start the update, dismiss the dialog
 * or ask for a manual recheck.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

@Composable
fun ExtractorUpdatePrompt(foreground: Boolean, visible: Boolean) {
    val context = LocalContext.current
    val updates = remember(context) { ExtractorUpdates.owner(context) }
    val state by updates.state.collectAsStateWithLifecycle()
    val appState by Store.state.collectAsStateWithLifecycle()
    // Keyed on foreground, so coming back to the foreground restarts both checks, and going to the
    // background cancels the pending delayed one.
    LaunchedEffect(foreground) {
        if (foreground) {
            // Check now and once more after 61 seconds.
            updates.check()
            delay(61_000L)
            updates.check()
        }
    }
    // Another busy operation hides the dialog, but a busy operation named "UPDATE" still lets it
    // show so its progress stays visible.
    if (!foreground || !visible || (appState.busy && appState.operation != "UPDATE")) return
    // Nothing to report: there is no latest version, no running update and no message.
    if (state.latest == null && !state.updating && state.message.isEmpty()) return
    AlertDialog(
        onDismissRequest = { updates.dismiss() },
        title = { Text(if (state.updating) "yt-dlpを更新中" else "yt-dlpの更新") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                if (state.latest != null) Text("現在 ${state.current} → ${state.latest}")
                if (state.updating) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("アプリ内で更新しています…")
                } else if (state.latest != null) {
                    Text("新しいyt-dlpが利用できます。更新すると動画取得の修正が反映されます。")
                }
                if (state.message.isNotBlank()) Text(state.message)
            }
        },
        dismissButton = {
            if (state.updating) return@AlertDialog
            if (state.latest != null) TextButton(onClick = updates::dismiss) { Text("後で") }
            else TextButton(onClick = { updates.check(manual = true) }, enabled = !state.checking) { Text(if (state.checking) "確認中…" else "再確認") }
        },
        confirmButton = {
            if (state.updating) return@AlertDialog
            TextButton(onClick = { if (state.latest != null) ExtractorUpdates.start(context) else updates.dismiss() }, enabled = !state.checking) {
                // Both the label and the action depend on latest. With a version set, the button
                // starts the update through ExtractorUpdates.start; otherwise it only dismisses.
                // It is disabled while a check is running.
                Text(if (state.latest != null) "今すぐ更新" else "閉じる")
            }
        },
    )
}
