/*
 * Draws a vertical letter index along the right edge and turns drag positions into label jumps. A
 * drag start calls onStart. Each drag position is then mapped to a label through libraryIndexAt,
 * using the measured rail height. That label becomes the selection, is shown in a large preview
 * bubble and is passed to onJump. Ending or cancelling the drag clears the selection and calls
 * onJump with null, while rail opacity follows the selection and scrolling state.
 */
package io.github.lordezo.pandora

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun LibraryIndexRail(
    targets: Map<String, Int>,
    onStart: () -> Unit,
    onJump: (String?) -> Unit,
    scrolling: Boolean = false,
) {
    // Labels are laid out top to bottom in the key iteration order of targets.
    val labels = targets.keys.toList()
    var selected by remember { mutableStateOf<String?>(null) }
    // Pixel height reported by onSizeChanged. It stays zero until the rail is first measured and
    // is handed to libraryIndexAt to relate a touch y to a label.
    var height by remember { mutableIntStateOf(0) }
    // The drag handlers restart only when labels change, so these wrappers let them call the
    // latest callbacks passed in.
    val currentStart by rememberUpdatedState(onStart)
    val currentJump by rememberUpdatedState(onJump)
    // With no labels, nothing is drawn and no drag can start.
    if (labels.isEmpty()) return
    var recent by remember { mutableStateOf(false) }
    // Keep the rail half-visible for a second after scrolling or dragging stops.
    LaunchedEffect(scrolling, selected != null) {
        // The effect is keyed on scrolling and on whether a selection exists, so any change
        // restarts it and cancels a pending delay. If scrolling resumes within the second, recent
        // stays true.
        if (scrolling || selected != null) {
            recent = true
        } else {
            delay(1_000)
            recent = false
        }
    }
    // Dragging gives 1, scrolling or the second after it gives 0.5, and idle gives 0. Each change
    // animates over 180 ms.
    val railAlpha by animateFloatAsState(
        if (selected != null) 1f else if (scrolling || recent) 0.5f else 0f,
        tween(180),
        label = "library-index-opacity",
    )
    // A y that libraryIndexAt maps to null is ignored, which keeps the previous selection and
    // skips onJump.
    fun select(y: Float) {
        val label = libraryIndexAt(labels, y, height) ?: return
        selected = label
        currentJump(label)
    }
    Box(Modifier.fillMaxSize()) {
        selected?.let { label ->
            Surface(
                Modifier.align(Alignment.CenterEnd).padding(end = 34.dp).size(72.dp).testTag("library-index-preview"),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xE6222222),
                contentColor = Color.White,
            ) { Box(contentAlignment = Alignment.Center) { Text(label, fontSize = 34.sp) } }
        }
        // At zero alpha the labels are not composed, yet the rail keeps its width, height and drag
        // input.
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .width(24.dp)
                .fillMaxHeight()
                .onSizeChanged { height = it.height }
                .graphicsLayer { alpha = railAlpha }
                .background(Color(0xB8000000), RoundedCornerShape(12.dp))
                .testTag("library-index-rail")
                .semantics { contentDescription = "文字索引。右端をドラッグして移動" }
                .pointerInput(labels) {
                    // Each move consumes the pointer change before reselecting, so handlers that
                    // check consumption skip it.
                    detectVerticalDragGestures(
                        onDragStart = { offset -> currentStart(); select(offset.y) },
                        onDragEnd = { selected = null; currentJump(null) },
                        onDragCancel = { selected = null; currentJump(null) },
                    ) { change, _ -> change.consume(); select(change.position.y) }
                },
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { if (railAlpha > 0f) labels.forEach { Text(it, color = Color.White, fontSize = 11.sp) } }
    }
}
