/*
 * Renders a button label for the reference video: its title with a prefix and arrow, capped at two
 * lines.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class OutlinedButtonLabel(private val reference: Video) : @Composable ((RowScope) -> Unit) {
    @Composable
    override operator fun invoke(scope: RowScope) {
        // The RowScope argument is not used; longer titles end in an ellipsis.
        Text(
            "基準: ${reference.title} ▾",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
