/*
 * Renders a URL-entry panel inside a Column: a row with paste and clear buttons, a multi-line text
 * field, a second row with another paste button and a fetch button, and a footer naming the
 * playlist mode. All state lives in holders passed to the constructor, so the panel only reads and
 * writes those shared values. Paste actions go through pandoraScreenPasteLinks and fetching
 * through pandoraScreenStart. Every input control is disabled while s.value.busy is true, so no
 * paste, edit or fetch can begin during a running job.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * パネル: URL入力＋ペースト/クリア/Fetch
 */
class PandoraPanelContent(
    private val text: MutableState<String>,
    private val p: Preferences,
    private val colors: ColorScheme,
    private val s: State<ScreenState>,
    private val clipboard: ClipboardManager,
    private val error: MutableState<String>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val pending: MutableState<Intent?>
) {
    /**
     * As an operator extension on ColumnScope, a caller inside a Column can call the instance
     * directly, as in panel(), and the children stack vertically in that Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Takes the row's remaining width through weight(1f), leaving the clear button at its
            // natural size.
            Button(onClick = {
                pandoraScreenPasteLinks(
                    s = s,
                    clipboard = clipboard,
                    text = text,
                    error = error
                )
            }, modifier = Modifier.weight(1f), enabled = !s.value.busy, content = { ButtonContentPaste() })
            // Clear is enabled only when idle and the text is non-empty; it resets the text alone
            // and leaves error untouched.
            Button(onClick = { text.value = "" }, enabled = !s.value.busy && text.value.isNotEmpty(), content = { ButtonContentClear() })
        }
        // Each edit is written straight into text, which the clear button's enabled check and
        // pandoraScreenStart both read; the field shows between 3 and 6 lines.
        OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !s.value.busy, placeholder = { UrlFieldPlaceholder() }, maxLines = 6, minLines = 3, shape = RoundedCornerShape(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Same call as the first paste button, but unweighted, so the fetch button beside it
            // takes the remaining width.
            OutlinedButton(onClick = {
                pandoraScreenPasteLinks(
                    s = s,
                    clipboard = clipboard,
                    text = text,
                    error = error
                )
            }, enabled = !s.value.busy, content = { ButtonContentPasteUrls() })
            // Starts the fetch with the "FETCH" action and retryFailed = false. The
            // launcher and pending intent are passed on so the start can go through the permission
            // request.
            Button(onClick = {
                pandoraScreenStart(
                    context = context,
                    permission = permission,
                    s = s,
                    text = text,
                    pending = pending,
                    error = error,
                    action = "FETCH",
                    retryFailed = false
                )
            }, modifier = Modifier.weight(1f), enabled = !s.value.busy, content = { ButtonContentFetch() })
        }
        // Shows the whole-playlist mode when p.playlists is true and the single-video mode
        // otherwise.
        Text(
            text = "動画＋プレイリストのURL: ${if (p.playlists) "プレイリスト全体" else "動画1件"}",
            color = colors.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
}
