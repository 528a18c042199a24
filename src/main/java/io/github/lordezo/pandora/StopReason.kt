/*
 * Three stop kinds: no stop, a pause, or a cancel.
 */
package io.github.lordezo.pandora

enum class StopReason { NONE, PAUSE, CANCEL }
