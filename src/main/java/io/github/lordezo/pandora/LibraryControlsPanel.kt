/*
 * Builds the collapsible control area of a library screen: a header row that opens or closes a
 * panel of caller-supplied controls, and a nested-scroll connection that opens it when the user
 * keeps pulling down after a list has reached its top. The connection passes each post-scroll
 * delta to LibraryControlsScroll, which adds up damped overscroll and reports expand, collapse or
 * no change, and the connection turns that report into onExpand or onCollapse. The header also
 * toggles on a tap or a vertical drag.
 */
package io.github.lordezo.pandora

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pull state for one gesture. When progress reaches 1, the damped downward overscroll has covered
 * the full threshold.
 */
internal data class LibraryControlsPull(
    val isExpanding: Boolean = false,
    val progress: Float = 0f,
    val snapExpanded: Boolean? = null,
)

private class LibraryControlsScroll(
    private val thresholdPx: Float,
    private val resistance: Float = 0.72f,
) {
    /**
     * Reset to a fresh default whenever a pull is interrupted, so progress never carries over from
     * one pull to the next.
     */
    private var pull = LibraryControlsPull()

    // Returns true to expand the panel, false to collapse it, null to leave it as it is.
    fun scroll(
        expanded: Boolean,
        canHandlePull: Boolean,
        consumedY: Float,
        availableY: Float,
        userInput: Boolean,
    ): Boolean? = when {
        // An open panel, a list that is not at its top, or scrolling that does not come from user
        // input each cancel any pull in progress.
        expanded || !canHandlePull || !userInput -> {
            pull = LibraryControlsPull()
            null
        }
        // If the child consumed any scroll in this pass, the list is still moving, so the count
        // starts over.
        consumedY != 0f -> {
            pull = LibraryControlsPull()
            null
        }
        availableY > 0f -> {
            // With a 64dp threshold at density 2 (128px), each leftover pixel adds 0.72/128, about
            // 0.0056, so about 178px of overscroll are needed to reach 1.
            pull = pull.copy(
                isExpanding = true,
                progress = pull.progress + availableY * resistance / thresholdPx,
            )
            // Later deltas keep returning true until expanded becomes true and the first branch
            // resets the state.
            if (pull.progress >= 1f) true else null
        }
        // Any upward leftover clears the count and reports false, which the connection turns into
        // onCollapse.
        availableY < 0f -> {
            pull = LibraryControlsPull()
            false
        }
        else -> null
    }

    /**
     * Called from onPostFling, so the next drag starts from zero progress.
     */
    fun endGesture() {
        pull = LibraryControlsPull()
    }
}

@Composable
internal fun rememberLibraryControlsPull(
    open: Boolean,
    isAtTop: () -> Boolean,
    onExpand: () -> Unit,
    onCollapse: () -> Unit = {},
): NestedScrollConnection {
    // The connection is remembered across recompositions, so it reads these holders to see the
    // latest open state, top check and callbacks without being rebuilt.
    val openState = rememberUpdatedState(open)
    val isAtTopState = rememberUpdatedState(isAtTop)
    val onExpandState = rememberUpdatedState(onExpand)
    val onCollapseState = rememberUpdatedState(onCollapse)
    val thresholdPx = with(LocalDensity.current) { 64.dp.toPx() }

    // The only key is thresholdPx, so a density change creates a new connection and drops any
    // accumulated progress.
    return remember(thresholdPx) {
        object : NestedScrollConnection {
            val gesture = LibraryControlsScroll(thresholdPx = thresholdPx)

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // This is computed from the same values passed to gesture.scroll, before any
                // callback runs.
                val pullsDownAtTop = !openState.value &&
                    isAtTopState.value() &&
                    source == NestedScrollSource.UserInput &&
                    available.y > 0f
                when (gesture.scroll(openState.value, isAtTopState.value(), consumed.y, available.y, source == NestedScrollSource.UserInput)) {
                    true -> onExpandState.value()
                    false -> onCollapseState.value()
                    null -> Unit
                }
                // Returning the full downward leftover as consumed keeps parent scroll containers
                // from also acting on a pull that the panel handles.
                return if (pullsDownAtTop) Offset(0f, available.y) else Offset.Zero
            }

            /**
             * Returns zero so that all fling velocity stays available to parents.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                gesture.endGesture()
                return Velocity.Zero
            }
        }
    }
}

@Composable
internal fun LibraryBrowseButtons(
    searchExpanded: Boolean,
    onFolder: () -> Unit,
    onSearch: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onFolder,
            modifier = Modifier.weight(1f).testTag("library-folder-button"),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            // Color.Unspecified makes Text use the surrounding content color, so the label matches
            // the button's text.
            BreadcrumbText("フォルダ", color = Color.Unspecified)
        }
        OutlinedButton(
            onSearch,
            modifier = Modifier.weight(1f).testTag("library-search-button"),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) { Text(if (searchExpanded) "検索を閉じる" else "検索 🔎", maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
internal fun LibraryControlsPanel(
    expanded: Boolean,
    summary: String,
    onExpandedChange: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A header drag must travel 32dp in one direction before it toggles the panel. This is half
    // the list-pull threshold and has no damping.
    val dragThresholdPx = with(LocalDensity.current) { 32.dp.toPx() }
    val currentOnExpandedChange = rememberUpdatedState(onExpandedChange)

    Column {
        // Read outside the button so that the text and the chevron use the surrounding color, not
        // the TextButton's default accent.
        val contentColor = LocalContentColor.current
        TextButton(
            onClick = { currentOnExpandedChange.value(!expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("library-controls-toggle")
                .semantics { stateDescription = if (expanded) "展開中" else "折りたたみ中" }
                .pointerInput(expanded, dragThresholdPx) {
                    // The pointerInput block is keyed on expanded, so a toggle restarts detection
                    // with the new value. The captured expanded would otherwise go stale.
                    var dragDistance = 0f
                    detectVerticalDragGestures(
                        onDragStart = { dragDistance = 0f },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            dragDistance += dragAmount
                            when {
                                // Each drag event past the threshold repeats the call until
                                // expanded changes and the restarted block begins a fresh count.
                                !expanded && dragDistance >= dragThresholdPx -> currentOnExpandedChange.value(true)
                                expanded && dragDistance <= -dragThresholdPx -> currentOnExpandedChange.value(false)
                            }
                        },
                    )
                },
            contentPadding = PaddingValues(horizontal = 8.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = contentColor),
        ) {
            Text(if (expanded) "操作を隠す" else "操作を表示", fontSize = 13.sp)
            // Weight 1 gives the summary all the space left between the label and the chevron, so
            // long summaries are cut with an ellipsis.
            Text(
                summary,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Canvas(Modifier.size(16.dp)) {
                val inset = size.width * 0.2f
                // At 32px square, expanded puts the knee at y 11.2 and the ends at 20.8, so the
                // chevron points up. Collapsed reverses this, so it points down.
                val kneeY = size.height * if (expanded) 0.35f else 0.65f
                drawLine(contentColor, Offset(inset, size.height - kneeY), Offset(size.width * 0.5f, kneeY), 2.dp.toPx(), StrokeCap.Round)
                drawLine(contentColor, Offset(size.width * 0.5f, kneeY), Offset(size.width * 0.8f, size.height - kneeY), 2.dp.toPx(), StrokeCap.Round)
            }
        }

        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
        ) {
            // The panel is capped at 45% of screen height (360dp on an 800dp screen) and scrolls
            // inside that cap, so tall content cannot push the list off-screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(
                        max = (LocalConfiguration.current.screenHeightDp * 0.45f).dp,
                    )
                    .verticalScroll(rememberScrollState())
                    .testTag("library-controls-content"),
                content = content,
            )
        }
    }
}

@Composable
internal fun BreadcrumbText(text: String, color: Color) {
    // Limited to one line with an ellipsis, so a long breadcrumb never makes its button taller.
    Text(text, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
