package io.github.lordezo.pandora

import org.json.JSONObject

/**
 * 2 * 60 * 60 * 1000 = 7200000 ms.
 */
const val UPDATE_RELAUNCH_WINDOW_MS = 2L * 60 * 60 * 1000

/**
 * Null text, bad JSON, missing keys or a failed require all yield null instead of throwing.
 */
internal fun parseUpdateRelaunch(text: String?): UpdateRelaunchRequest? = runCatching {
    val value = JSONObject(text ?: return null)
    UpdateRelaunchRequest(
        value.getString("version"),
        value.getInt("fromCode"),
        value.getLong("requestedAt"),
    ).also { require(ReleaseVersion.parse(it.version) != null && it.fromCode > 0 && it.requestedAt > 0) }
}.getOrNull()
