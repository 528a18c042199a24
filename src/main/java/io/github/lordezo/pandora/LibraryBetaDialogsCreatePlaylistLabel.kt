/*
 * Holds RowScope composable content that draws a full-width plus sign before Japanese text meaning
 * create playlist.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryBetaDialogsCreatePlaylistLabel: @Composable RowScope.() -> Unit = { Text("＋ プレイリストを作成") }
