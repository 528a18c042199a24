/*
 * Accumulates downward pull while the list is collapsed and at the top; scroll returns true to
 * expand, false to collapse and null for no change.
 */
package io.github.lordezo.pandora

internal class LibraryControlsTopPull(private val threshold: Float) {
    private var topPull = 0f

    fun scroll(expanded: Boolean, atTop: Boolean, consumedY: Float, availableY: Float, userInput: Boolean): Boolean? {
        if (!userInput) return null
        if (expanded && consumedY + availableY < 0f) { endGesture(); return false }
        if (!expanded && atTop && availableY > 0f) {
            topPull += availableY
            // With threshold 100, pulls of 60 then 50 reach 110 and expand.
            if (topPull >= threshold) { endGesture(); return true }
        } else {
            topPull = 0f
        }
        return null
    }

    fun endGesture() { topPull = 0f }
}
