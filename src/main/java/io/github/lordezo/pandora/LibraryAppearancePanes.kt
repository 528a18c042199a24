/*
 * Lays out a library appearance screen as two equal panes, a live sample and a settings menu, with
 * the orientation chosen from the space the caller's BoxWithConstraints gives. Both panes get the
 * same preferences. Only the menu receives onChange, so edits leave through the callback.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds only read-only values and keeps no state of its own; artwork is the one input read as
 * observable State.
 */
internal class LibraryAppearancePanes(
    val wallpaper: Bitmap?,
    val samples: List<LibraryEntry>,
    val preferences: Preferences,
    val previewColors: ColorScheme,
    val onChange: (Preferences) -> Unit,
    val artwork: State<Map<String, Bitmap>>
)
{
    // Sample and menu side by side when the space is wider than tall, stacked otherwise.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope)
    {
        // The comparison is strict, so a square area such as 600 by 600 dp falls to the stacked
        // layout.
        if (scope.maxWidth > scope.maxHeight)
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top)
            {
                // Reading artwork.value during composition makes this content recompose when the
                // artwork map changes. The two weight(1f) panes split the leftover width evenly,
                // so 816 dp minus the 16 dp gap gives 400 dp each.
                LibraryAppearanceSample(wallpaper, artwork.value, samples, preferences, previewColors, Modifier.weight(1f).fillMaxHeight())
                LibraryAppearanceMenu(preferences, onChange, Modifier.weight(1f).fillMaxHeight())
            }
        else
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start)
            {
                // The 12 dp gap comes out of the height first, and the two panes split the rest
                // equally.
                LibraryAppearanceSample(wallpaper, artwork.value, samples, preferences, previewColors, Modifier.weight(1f).fillMaxWidth())
                LibraryAppearanceMenu(preferences, onChange, Modifier.weight(1f).fillMaxWidth())
            }
    }
}
