/*
 * Holds RowScope composable content that draws the Japanese label meaning done or completed.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryBetaDialogsDoneLabel: @Composable RowScope.() -> Unit = { Text("完了") }
