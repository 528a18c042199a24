/*
 * Shows one fixed Japanese hint line inside a column when the instance is called as a composable,
 * colored with onSurfaceVariant from the ColorScheme supplied at construction.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PandoraPanelText(
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        Text(
            "動画を追加すると、サムネイルと時間を表示します。",
            color = colors.onSurfaceVariant
        )
    }
}
