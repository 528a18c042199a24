/*
 * Draws a full-width library header with a back button, a centred single-line title and a refresh
 * button. Both buttons share one colour scheme built from the caller's container colour with white
 * content. The measured width picks the title's font size. Test tags on the box and each child let
 * UI tests find them.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: loading and both callbacks come from the caller, so the header only
 * shows that state and reports taps.
 */
@Composable
fun LibraryHeader(
    containerColor: Color,
    loading: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    // Both buttons get this one object, so back and refresh always look alike.
    val controlColors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = Color.White
    )
    // BoxWithConstraints exposes the width actually given to the header, so the title size follows
    // the space the parent gives the header.
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("library-header")) {
        // Narrow headers get a smaller title font
        val compactTitle = maxWidth < 300.dp
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The side buttons are fixed at 64.dp, so the title's weight gets the rest: at 300.dp
            // that is 300 - 128 - 8 (two 4.dp gaps) = 164.dp.
            Button(
                onBack,
                Modifier.width(64.dp).testTag("library-back"),
                colors = controlColors,
                contentPadding = PaddingValues(8.dp, 8.dp)
            ) { Text("戻る") }
            // One line with an ellipsis keeps a long title from pushing the buttons or growing the
            // header when even the smaller font does not fit.
            Text(
                "ライブラリー",
                Modifier.weight(1f).testTag("library-heading"),
                fontSize = if (compactTitle) 20.sp else 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Disabled while loading, so a second refresh cannot start before the current one
            // finishes.
            Button(
                onRefresh,
                Modifier.width(64.dp).testTag("library-refresh"),
                enabled = !loading,
                colors = controlColors,
                contentPadding = PaddingValues(8.dp, 8.dp)
            ) { Text("更新") }
        }
    }
}
