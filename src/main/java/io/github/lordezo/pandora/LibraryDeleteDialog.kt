/*
 * Shows a confirmation dialog for deleting a library entry and its source file, and keeps a Saver
 * that stores a nullable entry as a list of strings. A confirm tap calls LibraryDeletion.delete. A
 * Deleted result reports removal and closes the dialog. A Consent result launches the system
 * consent intent, and its callback then retries the delete or finishes it. Shared busy and waiting
 * flags block every button and dismissal while a coroutine or the consent screen is active.
 * Imported entries also get a removeImport path. Every failure goes through libraryDeleteFailure,
 * which turns it into one fixed error message.
 */
package io.github.lordezo.pandora

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** LibraryEntryを文字列のリストとして保存・復元するSaver。 */
val LibraryEntrySaver: Saver<LibraryEntry?, Any> = listSaver<LibraryEntry?, String>(
    save = { entry ->
        if (entry == null) emptyList<String>()
        else listOf(
            entry.uri,
            entry.title,
            entry.mime,
            entry.durationMs.toString(),
            entry.added.toString(),
            entry.imported.toString(),
            entry.width.toString(),
            entry.height.toString(),
            entry.autoDubbed.toString(),
            entry.artist,
            entry.album,
            entry.albumArtist,
            entry.track.toString(),
            entry.disc.toString()
        )
    },
    restore = { values ->
        if (values.isEmpty()) null else LibraryEntry(
            values[0],
            values[1],
            values[2],
            values[3].toLong(),
            values[4].toLong(),
            values[5].toBoolean(),
            values[6].toInt(),
            values[7].toInt(),
            values.getOrNull(8).toBoolean(),
            values.getOrNull(9) ?: "",
            values.getOrNull(10) ?: "",
            values.getOrNull(11) ?: "",
            values.getOrNull(12)?.toIntOrNull() ?: 0,
            values.getOrNull(13)?.toIntOrNull() ?: 0
        )
    }
)

/**
 * The caller must supply onRemoved and onDismiss. On each successful path onRemoved runs first and
 * onDismiss second.
 */
@Composable
fun LibraryDeleteDialog(
    entry: LibraryEntry,
    onDismiss: () -> Unit,
    onRemoved: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // waiting and retry use rememberSaveable, so they survive recreation while the consent screen
    // is open. busy and error use remember and reset to false and empty.
    var waiting by rememberSaveable { mutableStateOf(false) }
    var retry by rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // blocked joins both flags, so the UI stays locked from the tap until the consent callback
    // clears waiting.
    val blocked = busy || waiting
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        waiting = false
        // A declined or cancelled consent only clears waiting. The dialog stays open with no
        // error, so the user can try again.
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                // 同意後は削除をやり直すか、保留中の削除を完了させる
                if (retry) check(
                    LibraryDeletion.delete(context, entry, false) ==
                        LibraryDeleteResult.Deleted
                ) else LibraryDeletion.finish(context, entry)
                onRemoved()
                onDismiss()
            } catch (e: Exception) {
                // Any failure here, including a failed check, becomes the fixed message. The
                // dialog stays open.
                error = libraryDeleteFailure(e)
            } finally {
                busy = false
            }
        }
    }
    // Outside taps and back presses are ignored while blocked, so the dialog cannot close
    // mid-operation.
    AlertDialog(
        onDismissRequest = { if (!blocked) onDismiss() },
        title = { Text("ライブラリーから削除") },
        text = {
            Column {
                Text(entry.title)
                Text("保存元のファイルも削除します。この操作は元に戻せません。")
                // Only imported entries show this hint and the matching button below.
                if (entry.imported) {
                    Text("一覧から外すだけなら「ライブラリーから外す」を選んでください。")
                }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                if (blocked) LinearProgressIndicator()
            }
        },
        confirmButton = {
            TextButton(
                enabled = !blocked,
                onClick = {
                    scope.launch {
                        busy = true
                        // Clears the message from an earlier attempt before the new one starts.
                        error = ""
                        try {
                            val result = LibraryDeletion.delete(context, entry)
                            when (result) {
                                LibraryDeleteResult.Deleted -> {
                                    onRemoved()
                                    onDismiss()
                                }

                                is LibraryDeleteResult.Consent -> {
                                    // Saved so the launcher callback knows whether to call delete
                                    // again or finish.
                                    retry = result.retry
                                    // Set before launching, so the buttons are already disabled
                                    // when the consent screen opens.
                                    waiting = true
                                    try {
                                        launcher.launch(
                                            IntentSenderRequest.Builder(result.sender).build()
                                        )
                                    } catch (e: Exception) {
                                        // If launching fails, waiting is cleared so the dialog
                                        // does not stay locked. The rethrow sends the error to the
                                        // outer catch.
                                        waiting = false
                                        throw e
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            error = libraryDeleteFailure(e)
                        } finally {
                            // Clears busy even on the consent path. waiting alone keeps the dialog
                            // blocked until the callback runs.
                            busy = false
                        }
                    }
                }
            ) { Text("削除") }
        },
        dismissButton = {
            Column {
                TextButton(enabled = !blocked, onClick = onDismiss) { Text("キャンセル") }
                if (entry.imported) {
                    TextButton(
                        enabled = !blocked,
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    // Calls removeImport instead of delete, then reports removal
                                    // the same way as a delete.
                                    LibraryDeletion.removeImport(context, entry)
                                    onRemoved()
                                    onDismiss()
                                } catch (e: Exception) {
                                    error = libraryDeleteFailure(e)
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    ) { Text("ライブラリーから外す") }
                }
            }
        }
    )
}

private fun libraryDeleteFailure(e: Exception): String {
    // Cancellation is rethrown rather than shown, so a cancelled coroutine ends without logging or
    // an error message.
    if (e is CancellationException) throw e
    // Logs the real exception. The user only sees the generic text below, whatever the cause.
    AppLog.error("ライブラリー削除", e)
    return "削除できませんでした。アクセス権を確認するか、端末のファイル管理アプリで削除してください。"
}
