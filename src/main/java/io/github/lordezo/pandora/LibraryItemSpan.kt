/*
 * Looks up the item at a grid index and passes it, with the span scope, to the span lambda.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LibraryItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> Any?,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The lambda's result is cast to GridItemSpan, so any other type throws ClassCastException.
     */
    override fun invoke(grid: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(grid, items[index]) as GridItemSpan
}
