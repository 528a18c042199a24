/*
 * Holds RowScope composable content that draws the fixed Japanese label meaning save.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryBetaDialogsSaveLabel: @Composable RowScope.() -> Unit = { Text("保存") }
