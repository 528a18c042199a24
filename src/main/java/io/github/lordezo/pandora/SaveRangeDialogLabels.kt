/*
 * Holds ready-made Compose content lambdas that draw fixed text for the save-range dialog, with no
 * state and no parameters. Callers drop them into slots. The `RowScope` ones suit Row-based slots
 * such as button content, and the plain ones fit any slot. Nothing here reads app data, so every
 * label and margin figure comes from string literals.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal object SaveRangeDialogLabels {
    /**
     * Draws an icon, then an 8dp gap, then the label in a row. The icon's null content description
     * marks it as decorative, so screen readers read only the text.
     */
    val saveRangeRowContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Save, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("保存範囲を設定")
    }

    /**
     * Same icon, gap and layout as saveRangeRowContent, but with a shorter label for tighter rows.
     */
    val saveRangeShortRowContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Save, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("保存範囲")
    }

    /**
     * Has no receiver, so it can fill a non-row slot such as a dialog body. The Column takes the
     * full width and puts 8dp between each child.
     */
    val saveRangeContent: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "候補")
            FilledTonalButton(modifier = Modifier.fillMaxWidth(), onClick = {}) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("黒背景 → 右ページ（右綴じ）")
                }
            }
            FilledTonalButton(modifier = Modifier.fillMaxWidth(), onClick = {}) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("白背景 → 左ページ（右綴じ）")
                }
            }
            // Splits the candidate buttons above from the current-range readout below.
            HorizontalDivider()
            Text(text = "現在の範囲")
            // The margin figures are literals, so this line shows the same values whatever range
            // is set.
            Text(
                text = "左ページ余白：左 0% / 上 0% / 右 0% / 下 0%"
            )
            Text(
                text = "右ページ余白：左 0% / 上 0% / 右 0% / 下 0%"
            )
        }
    }

    /**
     * Gives just the label with no icon, for row slots that supply their own leading content.
     */
    val saveRangeRowText: @Composable (RowScope.() -> Unit) = {
        Text("保存範囲を設定")
    }

    val candidatesText: @Composable (() -> Unit) = { Text(text = "候補") }

    /**
     * Keeps the label to one line and cuts it with an ellipsis, unlike the copy inside
     * saveRangeContent, which may wrap.
     */
    val blackBackgroundRightPageText: @Composable (() -> Unit) = { Text("黒背景 → 右ページ（右綴じ）", maxLines = 1, overflow = TextOverflow.Ellipsis) }

    val whiteBackgroundLeftPageText: @Composable (() -> Unit) = { Text("白背景 → 左ページ（右綴じ）", maxLines = 1, overflow = TextOverflow.Ellipsis) }

    /**
     * Only the left-page margin line has a standalone lambda; the right-page line exists only
     * inside saveRangeContent.
     */
    val leftPageMarginText: @Composable (() -> Unit) = { Text(
        text = "左ページ余白：左 0% / 上 0% / 右 0% / 下 0%"
    ) }
}
