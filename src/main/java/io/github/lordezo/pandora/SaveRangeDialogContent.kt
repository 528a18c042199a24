/*
 * Renders the body of a save-range dialog in which a switch chooses between saving each video or
 * track whole and saving only a start-to-end span. All state lives in MutableState holders owned
 * by the caller: the start and end strings are the source of truth, and the slider position, the
 * labels and the frame previews are recomputed from them on every recomposition. When a reference
 * video and its length are known, a slider and an optional video chooser are shown; otherwise a
 * disabled placeholder bar, a status line and a retry button appear. Every edit path clears the
 * shared error text.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SaveRangeDialogContent(
    selectedVideo: Video?,
    selectedMaximumSeconds: Long?,
    selectableVideos: List<Video>,
    previewLoader: RangePreviewLoader?,
    start: MutableState<String>,
    end: MutableState<String>,
    error: MutableState<String>,
    editable: Boolean,
    resolving: Boolean,
    videos: List<Video>,
    onResolve: ((Video) -> Unit)?,
    unresolvedTiming: Video?,
    resolveRequested: MutableState<Boolean>,
    objectMode: MutableState<Boolean>,
    chooserExpanded: MutableState<Boolean>,
    selectedKey: MutableState<String>,
) {
    val scroll = rememberScrollState()
    // The column scrolls because the object-mode fields and notes can be taller than the dialog.
    Column(Modifier.verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("時間を指定", Modifier.weight(1f))
            Switch(
                checked = objectMode.value,
                onCheckedChange = {
                    objectMode.value = it
                    error.value = ""
                    // With no end given, default the end to the full length when the start is empty or zero
                    if (it && selectedMaximumSeconds != null && end.value.isBlank()) {
                        if (start.value.isBlank()) end.value = saveTimeText(selectedMaximumSeconds)
                        else if (parseSaveTime(start.value) == 0L) end.value = saveTimeText(selectedMaximumSeconds)
                    }
                },
                modifier = Modifier.semantics { contentDescription = "保存範囲を指定" },
                enabled = editable
            )
        }
        // The interactive bar needs both a chosen video and its length in seconds, since that
        // length sets the bar's upper bound.
        if (selectedVideo != null && selectedMaximumSeconds != null) {
            Text("バーで範囲を選択", fontSize = 14.sp)
            // A chooser is offered only when there is more than one candidate. Picking an entry
            // writes its key into selectedKey and closes the menu; this composable never reads
            // selectedKey itself.
            if (selectableVideos.size > 1) {
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { chooserExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable
                    ) { Text(selectedVideo.title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    DropdownMenu(chooserExpanded.value, { chooserExpanded.value = false }) {
                        selectableVideos.forEach { video ->
                            DropdownMenuItem(
                                text = { Text(video.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                onClick = {
                                    selectedKey.value = video.key
                                    chooserExpanded.value = false
                                },
                                enabled = editable
                            )
                        }
                    }
                }
            } else {
                Text(selectedVideo.title, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The bar selection is derived from the typed text and the maximum on each
            // recomposition, so typing in the fields moves the handles without any separate sync
            // step.
            val seekbar = saveRangeBarSelection(start.value, end.value, selectedMaximumSeconds)
            if (objectMode.value) {
                SaveRangeFramePreviews(
                    selectedVideo,
                    seekbar,
                    previewLoader
                )
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text("開始 ${saveTimeText(seekbar.start)}", fontSize = 12.sp)
                // A blank end means the range runs to the end of the video, so the label says so
                // rather than showing a computed end time.
                Text(
                    if (end.value.isBlank()) "終了 最後まで" else "終了 ${saveTimeText(seekbar.end)}",
                    fontSize = 12.sp
                )
            }
            // Keying on the video and its length discards the slider's remembered state when
            // either changes, so handle positions from one video do not carry over to another with
            // a different length.
            key(selectedVideo.key, selectedMaximumSeconds) {
                // Dragging works only in range mode and while editable. Each change rewrites the
                // start as time text and passes the current bar selection and end text to endText
                // to produce the new end string.
                SaveRangeSlider(seekbar, selectedMaximumSeconds, editable && objectMode.value) {
                    start.value = saveTimeText(it.start)
                    end.value = it.endText(seekbar, end.value)
                    error.value = ""
                }
            }
            Text("左右のつまみで1秒単位に指定。バーは基準動画の長さまで表示します。", fontSize = 12.sp)
        } else {
            Text("バーで範囲を選択", fontSize = 14.sp)
            // A disabled bar spanning 0 to 1 keeps the layout steady until a length is available.
            SaveRangeSlider(SaveRangeBarSelection(0L, 1L), 1L, false) {}
            Text(
                when {
                    resolving -> "動画の長さを取得しています…"
                    videos.isEmpty() -> "リンクを追加するとバーで指定できます。"
                    else -> "長さの取得後にバーを操作できます。時刻の手入力も使えます。"
                },
                fontSize = 12.sp
            )
            if (resolving) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The retry button needs both a resolve callback and a video whose timing is still
            // missing; the call also receives resolveRequested and error so it can update them.
            if (onResolve != null && unresolvedTiming != null) {
                TextButton(
                    onClick = {
                        resolveSaveRangeReference(unresolvedTiming, onResolve, resolveRequested, error)
                    },
                    enabled = editable
                ) { Text("再取得") }
            }
        }
        if (objectMode.value) {
            // Both fields keep at most 24 characters of input, and every keystroke clears any
            // earlier error.
            OutlinedTextField(
                start.value,
                { start.value = it.take(24); error.value = "" },
                Modifier.fillMaxWidth(),
                enabled = editable,
                singleLine = true,
                label = { Text("開始") },
                placeholder = { Text("例: 30秒 / 1分 / 1:02:15") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
            )
            OutlinedTextField(
                end.value,
                { end.value = it.take(24); error.value = "" },
                Modifier.fillMaxWidth(),
                enabled = editable,
                singleLine = true,
                label = { Text("終了") },
                placeholder = { Text("例: 1:30") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
            )
            Text(
                "例: 30、1:30、1:02:15。終了は動画の長さまでに調整します。",
                fontSize = 12.sp
            )
            Text(
                "選択した動画・音楽に同じ範囲を適用します。取得後に切り出すため、ダウンロード量は減りません。",
                fontSize = 12.sp
            )
        } else {
            Text("動画・音楽を全体で保存します。")
        }
        // The error line is shown only when the text is non-empty. The switch, the slider and both
        // fields reset it to empty.
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        // The locked notice is hidden while resolving, so it appears only when the dialog is
        // read-only for some other reason.
        if (!editable && !resolving) Text("ダウンロード・一時停止中は変更できません。", fontSize = 12.sp)
    }
}
