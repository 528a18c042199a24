/*
 * Shows the state of a running batch deletion, the buttons and text of the dialog that confirms
 * it, and a prompt asking where a video should resume. The progress dialog watches the shared
 * LibraryBatchDeletion state. When that state carries a consent request, it opens the system
 * permission screen and passes the result back through consentResult. The confirm button closes
 * the confirmation before it starts the batch with the selected entries.
 */
package io.github.lordezo.pandora

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 一括削除の進捗表示。 */
@Composable
fun BatchDeletionProgress() {
    // A null state means no batch is active, so nothing is composed.
    val state = LibraryBatchDeletion.state.collectAsStateWithLifecycle().value ?: return
    // Saved across recreation, so a consent request that has already been opened is not opened
    // again after a rotation.
    val launchedId = rememberSaveable { mutableStateOf("") }

    // 削除の許可を求める画面を、要求ごとに一度だけ開く。
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        LibraryBatchDeletion.consentResult(result.resultCode == Activity.RESULT_OK)
    }
    val consent = state.consent
    // Pairs the batch id with the entry index, e.g. id "a" at index 3 gives "a:3", so each entry
    // of each batch gets its own key.
    val consentId = "${state.id}:${state.index}"
    LaunchedEffect(consentId, consent) {
        // Launches only when consent is pending, was not already launched for this key and no
        // answer is being processed.
        if (consent != null && launchedId.value != consentId && !state.responding) {
            // Set before the launch, so a launch that throws is not retried for the same key.
            launchedId.value = consentId
            try {
                launcher.launch(IntentSenderRequest.Builder(consent.sender).build())
            } catch (error: Exception) {
                AppLog.error("一括削除の確認", error)
                // 起動できなかった場合は不許可として扱う。
                LibraryBatchDeletion.consentResult(false)
            }
        }
    }

    AlertDialog(
        onDismissRequest = { LibraryBatchDeletion.dismiss() },
        confirmButton = {
            TextButton(onClick = { LibraryBatchDeletion.dismiss() }, enabled = state.finished) { Text("OK") }
        },
        title = { Text(if (state.finished) "削除の結果" else "削除中…") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("削除 ${state.deleted.size}件 / 削除できなかった項目 ${state.failed}件")
                if (!state.finished) {
                    // The index starts at zero, so the first of 5 entries shows "1 / 5件".
                    Text("${state.index + 1} / ${state.entries.size}件")
                    LinearProgressIndicator()
                }
                if (state.failed > 0) {
                    Text("未許可・削除できなかったファイルは一覧に残しています。")
                }
            }
        },
    )
}

/** Starts the batch for the selected entries and closes the confirmation. */
@Composable
fun BatchDeleteConfirmButton(
    context: Context,
    selected: MutableState<ArrayList<String>>,
    confirmBatch: MutableState<Boolean>,
    entries: MutableState<List<LibraryEntry>>,
) {
    TextButton(onClick = {
        confirmBatch.value = false
        LibraryBatchDeletion.start(context, entries.value.filter { it.uri in selected.value })
    }) { Text("削除") }
}

@Composable
fun BatchDeleteDismissButton(confirmBatch: MutableState<Boolean>) {
    TextButton(onClick = { confirmBatch.value = false }, content = libraryBetaDialogsCancelLabel)
}

@Composable
fun BatchDeleteTitle(selected: MutableState<ArrayList<String>>) {
    Text("${selected.value.size}件を削除")
}

@Composable
fun BatchDeleteText() {
    Text("選んだファイルを端末から削除します。元に戻せません。")
}

/** Asks whether a video resumes where it stopped or starts over. */
@Composable
fun ResumePlaybackDialog(entry: LibraryEntry, position: Long, onStart: (Long?) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(entry.title) },
        text = { Text("${durationText(position / 1000.0)}から再開しますか？") },
        confirmButton = { TextButton(onClick = { onStart(position) }) { Text("続きから再生") } },
        dismissButton = { TextButton(onClick = { onStart(0L) }) { Text("最初から再生") } },
    )
}
