/*
 * Supplies fixed text lambdas for the action rows of the save-range frame previews.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SaveRangeFramePreviewsLabels {
    val retryPreviewText: @Composable (RowScope.() -> Unit) = { Text("プレビューを再取得") }

    /**
     * Uses a 12sp font, while the retry label keeps the default size.
     */
    val reloadImageText: @Composable (RowScope.() -> Unit) = { Text("画像を再読み込み", fontSize = 12.sp) }
}
