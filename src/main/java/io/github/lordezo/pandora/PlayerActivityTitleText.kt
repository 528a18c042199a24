/*
 * Shows the activity's title as white text inside a Box, padded 14 dp on each side and 10 dp above
 * and below.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PlayerActivityTitleText(private val activity: PlayerActivity) {
    @Composable
    operator fun BoxScope.invoke() {
        // The text is read from activity.title during composition; a long title wraps to at most
        // two lines, and the rest is cut off with an ellipsis.
        Text(
            text = activity.title,
            modifier =
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
            fontWeight = null,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
