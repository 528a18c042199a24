/*
 * Fills a dropdown column with three items: one opens the queue, one opens the sleep timer, and
 * one stops playback. Each click first sets menuExpanded to false and then acts, so the menu is
 * already closed when the queue or timer flag flips or stop runs.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.Player

private class PlayerMenuContent(
    private val queueOpen: MutableState<Boolean>,
    private val timerOpen: MutableState<Boolean>,
    private val player: Player?,
    private val stop: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Each onClick lambda is remembered with only the state it acts on as its key, so
        // recompositions reuse the same lambda until that key changes.
        DropdownMenuItem(
            text = { Text("再生キュー") },
            onClick = remember(queueOpen) {
                {
                    menuExpanded.value = false
                    queueOpen.value = true
                }
            }
        )
        DropdownMenuItem(
            text = { Text("スリープタイマー") },
            onClick = remember(timerOpen) {
                {
                    menuExpanded.value = false
                    timerOpen.value = true
                }
            }
        )
        // Disabled while player is null; stop itself is called without checking player.
        DropdownMenuItem(
            text = { Text("停止") },
            enabled = player != null,
            onClick = remember(stop) {
                {
                    // Collapse comes before stop() so the menu is already closed when stop runs.
                    menuExpanded.value = false
                    stop()
                }
            }
        )
    }
}
