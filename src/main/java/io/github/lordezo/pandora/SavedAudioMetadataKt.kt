@file:JvmName("SavedAudioMetadataKt")

package io.github.lordezo.pandora

import org.json.JSONObject

/**
 * False for a blank revision, missing or malformed JSON, or a different revision.
 */
fun savedAutoDubbedMatches(json: String?, revision: String?) = !revision.isNullOrBlank() && json != null && runCatching {
    val value = JSONObject(json)
    value.optString("revision") == revision && value.optBoolean("autoDubbed")
}.getOrDefault(false)
