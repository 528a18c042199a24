/*
 * Fills a dropdown menu with one item per reference video; clicking an item stores that video's
 * key in the shared state and closes the menu by clearing the choosing flag.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReferenceDropdownContent(
    private val references: List<Video>,
    private val referenceKey: MutableState<String>,
    private val editable: Boolean,
    private val choosingReference: MutableState<Boolean>,
) : @Composable ((ColumnScope) -> Unit) {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        // An empty list gives a menu with no items; when editable is false, every item is shown
        // but disabled.
        references.forEach { video ->
            DropdownMenuItem(
                VideoTitleText(video),
                onClick = {
                    referenceKey.value = video.key
                    choosingReference.value = false
                },
                enabled = editable
            )
        }
    }
}
