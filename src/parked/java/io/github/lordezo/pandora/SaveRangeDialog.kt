package io.github.lordezo.pandora

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
    var enabled by rememberSaveable { mutableStateOf(initial.enabled) }
    var startText by rememberSaveable { mutableStateOf(saveTimeText(initial.startSeconds)) }
    var endText by rememberSaveable {
        mutableStateOf(initial.endSeconds?.let(::saveTimeText).orEmpty())
    }
    var error by rememberSaveable { mutableStateOf("") }
    var selectedKey by rememberSaveable { mutableStateOf("") }
    // Saved so that automatic resolution happens at most once per dialog, even across recreation.
    var requested by rememberSaveable { mutableStateOf(false) }
    // Kept with plain remember, so the expanded state closes again after recreation while the
    // field values survive.
    var expanded by remember { mutableStateOf(false) }
    val references = saveRangeBarReferences(videos)
    // Falls back to the first reference until one is picked, or when the picked key is no longer
    // among the references.
    val selected = references.firstOrNull { it.key == selectedKey } ?: references.firstOrNull()
    val max = saveRangeBarMaximum(selected?.duration)
    // First candidate whose duration is still unknown and has to be resolved.
    val metadataVideo =
        saveRangeBarCandidates(videos).firstOrNull { saveRangeBarMaximum(it.duration) != null }
    val metadataKey = metadataVideo?.key

    fun resolve() {
        if (metadataVideo != null && onResolve != null) {
            // Marked before calling, so a failed call does not retrigger the effect; retrying is
            // left to the user.
            requested = true
            // Cleared first so a retry removes the previous failure message.
            error = ""
            // Only failures thrown by the call itself are caught here.
            runCatching { onResolve(metadataVideo) }
                .onFailure { error = "動画の長さを取得できませんでした。再試行してください。" }
        }
    }

    // Re-keyed on the metadata key so a new candidate is considered while nothing has been
    // requested yet.
    LaunchedEffect(max, editable, metadataKey) {
        if (max == null && editable && !requested) {
            resolve()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(SaveRangeDialogTitle) },
        text = {
            SaveRangeDialogContent(
                selected = selected,
                max = max,
                references = references,
                loader = loader,
                loading = loading,
                videos = videos,
                onSelectedKeyChange = { selectedKey = it },
                expanded = expanded,
                onExpandedChange = { expanded = it },
                metadataVideo = metadataVideo,
                onResolve = { resolve() },
                enabled = enabled,
                onEnabledChange = { enabled = it },
                startText = startText,
                onStartTextChange = { startText = it },
                endText = endText,
                onEndTextChange = { endText = it },
                error = error,
                editable = editable,
            )
        },
        confirmButton = {
            SaveRangeDialogConfirm(
                enabled = enabled, startText = startText, endText = endText, initial = initial,
                onApply = onApply, onError = { error = it }, editable = editable,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(SaveRangeDialogDismissText) } },
    )
}
