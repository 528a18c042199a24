/*
 * Supplies RowScope composable content that renders a fixed Japanese label meaning clear the
 * changes.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryArtworkEditorClearLabel: @Composable RowScope.() -> Unit = { Text("変更を解除") }
