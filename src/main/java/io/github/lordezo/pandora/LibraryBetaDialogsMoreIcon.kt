/*
 * Holds RowScope composable content that draws a vertical ellipsis character as text rather than
 * as an icon.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryBetaDialogsMoreIcon: @Composable RowScope.() -> Unit = { Text("⋮") }
