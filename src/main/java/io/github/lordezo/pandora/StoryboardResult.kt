/*
 * Holds storyboard loading state; by default it is loading with no source.
 */
package io.github.lordezo.pandora

internal data class StoryboardResult(val loading: Boolean = true, val source: SaveRangeStoryboard? = null)
