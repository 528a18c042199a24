/*
 * Supplies RowScope composable content that renders a Japanese label meaning pick an image and
 * crop it.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val libraryArtworkEditorPickImageLabel: @Composable RowScope.() -> Unit = { Text("画像を選んでトリミング") }
