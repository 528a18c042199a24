/*
 * Draws a dialog's save button, which passes onApply either a range parsed from the start and end
 * fields or, when the range is switched off, the initial range marked disabled.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveRangeDialogButtonContent(
    private val enabled: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val initial: SaveRange,
    private val onApply: (SaveRange) -> Unit,
    private val error: MutableState<String>,
    private val editable: Boolean,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        TextButton(
            onClick = {
                runCatching {
                    // A disabled range skips parsing, so it saves even when the fields hold
                    // invalid times.
                    onApply(
                        if (enabled.value) saveRangeFromInput(true, start.value, end.value)
                        else initial.copy(enabled = false),
                    )
                }.onFailure { error.value = it.message ?: "時刻を確認してください。" }
            },
            enabled = editable,
        ) { Text("保存する") }
    }
}
