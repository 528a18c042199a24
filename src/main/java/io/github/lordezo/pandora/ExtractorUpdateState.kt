/*
 * Holds one snapshot of check, offer and install progress for the checker.
 */
package io.github.lordezo.pandora

data class ExtractorUpdateState(
  val checking: Boolean = false,
  val current: String = "",
  val latest: String? = null,
  val message: String = "",
  val updating: Boolean = false,
)
