/*
 * Shows the app's run log from AppLog.state in a dialog, newest entry first, with a switch that
 * limits the list to errors and buttons to copy, share and clear it. Copy and share both take
 * their text from AppLog.text with the current filter, not from the rendered list. Share sets
 * isSharing, captures the text and launches shareLog, which writes a cache file, opens a chooser
 * and resets isSharing through its callback. Clear only raises confirmClear, and a second dialog
 * performs AppLog.clear.
 */
package io.github.lordezo.pandora

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LogDialog(onDismiss: () -> Unit) {
    // Collected lifecycle-aware, so every new snapshot AppLog publishes recomposes the dialog.
    val snap by AppLog.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Plain remembered state, so the filter, feedback and flags reset whenever the dialog leaves
    // composition.
    var showErrorsOnly by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf("") }
    var isSharing by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    val timeFmt = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    // The level must equal "ERROR" exactly, and the switch off keeps everything; e.g. [INFO a,
    // ERROR b, ERROR c] with the switch on becomes the reversed view [c, b].
    val shownEntries = snap.entries.filter { !showErrorsOnly || it.level == "ERROR" }.asReversed()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("閉じる") } },
        dismissButton = { TextButton(onClick = { confirmClear = true }) { Text("クリア") } },
        title = { Text("実行ログ") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Counts from snap.errors, so the number stays the same when the switch changes
                // the list.
                Text(
                    "記録内のエラー ${snap.errors} 件",
                    color = if (snap.errors > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("エラーのみ", modifier = Modifier.weight(1f))
                    Switch(checked = showErrorsOnly, onCheckedChange = { showErrorsOnly = it })
                }
                Text("新しい順。URLの詳細・認証情報は伏せて記録します。", fontSize = 11.sp)
                if (snap.storageWarning.isNotBlank()) {
                    Text(snap.storageWarning, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                // The height is held between 120 and 300dp, so a long log scrolls inside the
                // dialog instead of growing it.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // An empty list gets one placeholder item whose wording depends on the filter.
                    if (shownEntries.isEmpty()) {
                        item { Text(if (showErrorsOnly) "記録されたエラーはまだありません" else "ログはまだありません", fontSize = 12.sp) }
                    }
                    items(shownEntries) { entry ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                entry.displayText,
                                fontSize = 12.sp,
                                color = if (entry.level == "ERROR") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                            )
                            // createdAt is read as epoch milliseconds and shown to the second in
                            // the device's time zone.
                            Text(timeFmt.format(Date(entry.createdAt)), fontSize = 9.sp)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Feedback stays until a share starts, a clear is confirmed or the dialog
                    // closes.
                    OutlinedButton(onClick = {
                        clipboard.setText(AnnotatedString(AppLog.text(showErrorsOnly)))
                        feedback = "コピーしました。"
                    }) { Text("コピー") }
                    // isSharing becomes true before the coroutine starts, disabling this button
                    // until shareLog's finally clears it, so repeated taps start no second share.
                    OutlinedButton(
                        enabled = !isSharing,
                        onClick = {
                            isSharing = true
                            val payload = AppLog.text(showErrorsOnly)
                            scope.launch { shareLog(context, payload, heading = "", clearFeedback = { feedback = "" }, setSharing = { isSharing = it }) }
                        }
                    ) { Text("共有") }
                }
                if (feedback.isNotBlank()) Text(feedback, fontSize = 12.sp)
            }
        }
    )

    // Drawn after the main dialog, so it sits on top while confirmClear is true.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = { TextButton(onClick = { AppLog.clear(); confirmClear = false; feedback = "" }) { Text("クリア") } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("キャンセル") } },
            title = { Text("ログを削除") },
            text = { Text("保存済み・未保存のログをすべて削除しますか？") }
        )
    }
}

/**
 * Writes the log text to a file under cache/logs and offers it through LogFileProvider in the
 * system's share sheet. The share button comes back through setSharing, whatever happens.
 */
private suspend fun shareLog(context: Context, text: String, heading: String, clearFeedback: () -> Unit, setSharing: (Boolean) -> Unit) {
    // Clears any earlier "copied" message before the share work begins.
    clearFeedback()
    try {
        // The write runs on the IO dispatcher; a write failure throws into the catch below.
        val file = withContext(Dispatchers.IO) {
            // The name has second resolution, so two shares within the same second write to the
            // same file.
            val name = "pandora-log-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"
            // The result of mkdirs is ignored; when the folder cannot be made, writeText throws
            // instead.
            File(File(context.cacheDir, "logs").apply { mkdirs() }, name).apply { writeText(text) }
        }
        // The authority is the package name plus ".logs", and getUriForFile throws if the
        // cache/logs path is not among the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.logs", file)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, heading).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is also put in clipData, so the read-permission flag reaches the app chosen in
        // the chooser.
        send.clipData = ClipData.newRawUri(heading, uri)
        context.startActivity(Intent.createChooser(send, heading))
    } catch (e: Exception) {
        // The failure goes into AppLog itself, so it shows up as an error entry in this dialog.
        AppLog.error("ログ共有", e)
        Toast.makeText(context, "ログを共有できませんでした。", Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success or failure alike, re-enabling the share button.
        setSharing(false)
    }
}
