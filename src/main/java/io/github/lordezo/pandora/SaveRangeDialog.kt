/*
 * Shows a dialog where the user edits a save range's enable flag and its start and end times as
 * text, with a chosen reference video whose duration bounds the range. Text, error and selection
 * state survive recreation through rememberSaveable, while the chooser's expansion does not. When
 * no bound is known and editing is allowed, an effect asks the caller to resolve the first
 * candidate without a duration, unless a request is already recorded. The content and the confirm
 * button share the same state objects, so edits, errors and the request flag flow between them.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** Renders the dialog for editing the saved start/end range, with optional video previews. */
@Composable
fun SaveRangeDialog(
    initial: SaveRange,
    editable: Boolean,
    onApply: (SaveRange) -> Unit,
    onDismiss: () -> Unit,
    videos: List<Video> = emptyList(),
    loading: Boolean = false,
    onResolve: ((Video) -> Unit)? = null,
    loader: RangePreviewLoader? = null,
) {
    val enabled = rememberSaveable { mutableStateOf(initial.enabled) }
    val startText = rememberSaveable { mutableStateOf(saveTimeText(initial.startSeconds)) }
    val endText = rememberSaveable {
        // A null initial end becomes empty text.
        mutableStateOf(initial.endSeconds?.let(::saveTimeText).orEmpty())
    }
    val error = rememberSaveable { mutableStateOf("") }
    val selectedKey = rememberSaveable { mutableStateOf("") }
    val requested = rememberSaveable { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val references = saveRangeBarReferences(videos)
    // Falls back to the first reference when no key matches the saved selection.
    val selected = references.firstOrNull { it.key == selectedKey.value } ?: references.firstOrNull()
    val max = saveRangeBarMaximum(selected?.duration)
    // First candidate whose duration is still unknown and has to be resolved.
    val metadataVideo =
        saveRangeBarCandidates(videos).firstOrNull { saveRangeBarMaximum(it.duration) == null }
    val metadataKey = metadataVideo?.key

    fun resolve() {
        if (metadataVideo != null && onResolve != null) {
            resolveSaveRangeReference(metadataVideo, onResolve, requested, error)
        }
    }

    // Reruns whenever the bound, editability or unresolved candidate changes, but the requested
    // flag stops a second automatic call once one was made.
    LaunchedEffect(max, editable, metadataKey) {
        if (max == null && editable && !requested.value) {
            resolve()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(SaveRangeDialogTitle) },
        text = {
            SaveRangeDialogContent(
                selectedVideo = selected,
                selectedMaximumSeconds = max,
                selectableVideos = references,
                previewLoader = loader,
                start = startText,
                end = endText,
                error = error,
                editable = editable,
                resolving = loading,
                videos = videos,
                onResolve = onResolve,
                unresolvedTiming = metadataVideo,
                resolveRequested = requested,
                objectMode = enabled,
                chooserExpanded = expanded,
                selectedKey = selectedKey,
            )
        },
        confirmButton = { SaveRangeDialogButtonContent(enabled, startText, endText, initial, onApply, error, editable)() },
        dismissButton = { TextButton(onClick = onDismiss) { Text(SaveRangeDialogDismissText) } },
    )
}

const val SaveRangeDialogTitle = "保存範囲"
const val SaveRangeDialogDismissText = "キャンセル"

/** Asks once more for a reference video's length, through the caller's resolve action. */
internal fun resolveSaveRangeReference(video: Video, onResolve: (Video) -> Unit, requested: MutableState<Boolean>, error: MutableState<String>) {
    // The flag is set before the call, so the effect does not retry even when the call throws, and
    // the old error is cleared so a past failure message does not linger.
    requested.value = true
    error.value = ""
    runCatching { onResolve(video) }
        .onFailure { error.value = "動画の長さを取得できませんでした。再試行してください。" }
}
