/*
 * Shows a playback overflow menu that opens two dialogs: a sleep-timer picker and an editable play
 * queue. The menu reads PlaybackBetaRuntime.timer to choose its icon and label, and the timer
 * dialog passes the chosen minutes to PlaybackBetaRuntime.setTimer. The queue dialog lists rows
 * from rememberMusicPlayback and reorders them through movePlaybackItem, using either arrow
 * buttons or a long-press drag. A row is matched to a player item when the row's uri equals the
 * item's mediaId.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import kotlin.math.abs

@Composable
fun PlaybackBetaMenu(
    player: Player?,
) {
    // expanded uses plain remember, so the dropdown closes after a configuration change, while the
    // dialog flags below use rememberSaveable and keep an open dialog open.
    var expanded by remember { mutableStateOf(false) }
    var queueOpen by rememberSaveable { mutableStateOf(false) }
    var timerOpen by rememberSaveable { mutableStateOf(false) }
    val timer by PlaybackBetaRuntime.timer.collectAsStateWithLifecycle()
    Box(contentAlignment = Alignment.TopStart) {
        // The glyph switches to a clock while the timer is active, so the running state shows
        // without opening the menu.
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.semantics { contentDescription = "再生の便利機能" },
        ) { Text(if (timer.active) "◷" else "⋮") }
        DropdownMenu(expanded, { expanded = false }) {
            DropdownMenuItem(
                {
                    Text("再生キュー")
                },
                {
                    expanded = false
                    queueOpen = true
                })
            DropdownMenuItem(
                {
                    Text("タイマー" + if (timer.active) " (${timer.label})" else "")
                },
                {
                    expanded = false
                    timerOpen = true
                })
        }
    }
    if (queueOpen) PlaybackQueueDialog(player) { queueOpen = false }
    if (timerOpen) SleepTimerDialog { timerOpen = false }
}

@Composable
fun SleepTimerDialog(onDismiss: () -> Unit) {
    val timer by PlaybackBetaRuntime.timer.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onDismiss) { Text("閉じる") }
        },
        title = { Text("スリープタイマー") },
        text = {
            Column {
                Text(timer.label)
                // Each pair is the value passed to setTimer and its button label; going by the
                // labels, -1 means the end of the current item and 0 turns the timer off.
                listOf(
                    15 to "15分後",
                    30 to "30分後",
                    60 to "60分後",
                    -1 to "この曲・動画の終了まで",
                    0 to "オフ",
                ).forEach { (minutes, label) ->
                    TextButton(
                        {
                            // When setTimer is null the button is already disabled, and the safe
                            // call makes the click do nothing.
                            PlaybackBetaRuntime.setTimer?.invoke(minutes)
                            onDismiss()
                        },
                        Modifier.fillMaxWidth(),
                        enabled = PlaybackBetaRuntime.setTimer != null,
                    ) { Text(label) }
                }
                Text("時間になると再生を一時停止します。")
            }
        },
    )
}

/**
 * Moves the item whose mediaId equals uri by offset positions, clamped to the queue bounds, and
 * returns true only when a move is issued. For example, with 5 items and the match at index 4, an
 * offset of 1 clamps to 4, which equals current, so the method returns false.
 */
fun movePlaybackItem(player: Player, uri: String, offset: Int): Boolean {
    if (!player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) return false
    // If several items share the uri, only the first match is used.
    val current = (0 until player.mediaItemCount)
        .firstOrNull { index -> player.getMediaItemAt(index).mediaId == uri }
        ?: return false
    val target = (current + offset).coerceIn(0, player.mediaItemCount - 1)
    if (current == target) return false
    // Shuffle is turned off before the move, as the dialog text tells the user; if shuffle is on
    // but cannot be changed, nothing moves.
    if (player.shuffleModeEnabled) {
        if (!player.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE)) return false
        player.shuffleModeEnabled = false
    }
    player.moveMediaItem(current, target)
    return true
}

@Composable
fun PlaybackQueueDialog(
	player: Player?,
	onDismiss: () -> Unit,
) {
	val playback = rememberMusicPlayback(player)
	// One row's height in pixels, which is the drag distance for a single step.
	val rowHeightPx = with(LocalDensity.current) { 72.dp.toPx() }
	val canReorder = player?.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS) == true
	AlertDialog(
		onDismissRequest = onDismiss,
		confirmButton = {
			TextButton(onDismiss) { Text("閉じる") }
		},
		title = { Text("再生キュー") },
		text = {
			Column(
				Modifier,
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				Text("≡を長押しして移動。↑↓でも変更できます。")
				Text("並び替え・次に再生はシャッフルをオフにします。", style = MaterialTheme.typography.bodySmall)
				if (playback.state.queue.isEmpty()) Text("再生中の項目はありません。")
				LazyColumn(
					modifier = Modifier.heightIn(max = 420.dp)
				) {
					// Rows are keyed by uri, so each row's drag state follows its item when the
					// list reorders; LazyColumn requires these keys to be distinct, so a track
					// queued again also counts the earlier rows with its uri.
					itemsIndexed(playback.state.queue, key = { index, item -> "${item.uri}#${playback.state.queue.take(index).count { it.uri == item.uri }}" }) { _, item ->
						var dragDelta by remember { mutableStateOf(0f) }
						Row(
							Modifier.fillMaxWidth(),
							verticalAlignment = Alignment.CenterVertically,
						) {
							Text(
								"≡",
								Modifier
									.padding(8.dp)
									.pointerInput(item.uri, canReorder) {
										if (!canReorder || player == null) return@pointerInput
										detectDragGesturesAfterLongPress(
											onDragEnd = { dragDelta = 0f },
											onDragCancel = { dragDelta = 0f },
										) { change, dragAmount ->
											change.consume()
											dragDelta += dragAmount.y
											// Every full row height dragged moves the item by one position.
											if (abs(dragDelta) >= rowHeightPx) {
												val step = if (dragDelta > 0) 1 else -1
												movePlaybackItem(player, item.uri, step)
												// Subtracting one row keeps the leftover distance:
												// at 144 px per row, a 150 px drag moves one step
												// and leaves 6 px toward the next.
												dragDelta -= step * rowHeightPx
											}
										}
									},
							)
							Text(item.title, Modifier.weight(1f))
							IconButton(
								{
									// Each arrow moves the item one position; at the top or bottom
									// of the queue, movePlaybackItem clamps the target and does
									// nothing.
									player?.let {
										movePlaybackItem(
											it,
											item.uri,
											-1
										)
									}
								},
								enabled = canReorder
							) { Text("↑") }
							IconButton(
								{
									player?.let {
										movePlaybackItem(
											it,
											item.uri,
											1
										)
									}
								},
								enabled = canReorder
							) { Text("↓") }
						}
					}
				}
			}
		},
	)
}
