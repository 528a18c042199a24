/*
 * Holds RowScope composable content that draws the Japanese close label, kept separate from the
 * artwork editor's identical one.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryBatchDeleteCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }
