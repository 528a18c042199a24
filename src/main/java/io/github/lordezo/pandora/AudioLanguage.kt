/*
 * Asks the downloader to print the chosen and available audio formats as prefixed JSON lines, then
 * turns those lines into an AudioDecision saying whether Japanese, original or auto-dubbed audio
 * was picked. addAudioSelectionOptions registers the role parse and three prints.
 * parseAudioSelection reads lines starting with AUDIO_SELECTION_PREFIX, fills fields missing from
 * the selected entries from the available list, and hands the tracks to audioDecision.
 * selectedAudioSource reads lines starting with AUDIO_FILE_PREFIX and accepts only files lying
 * directly in the work directory.
 */
package io.github.lordezo.pandora

import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val AUDIO_SELECTION_PREFIX = "PANDORA_AUDIO|"
const val AUDIO_FILE_PREFIX = "PANDORA_AUDIO_FILE|"
/**
 * The language comes from the second requested format, then the format's own language, and falls
 * back to und.
 */
const val AUDIO_OUTPUT_NAME = "source.%(requested_formats.1.language,language|und)S.%(format_id)S.%(ext)s"
/**
 * Prints one JSON object holding the parsed role, the requested formats, the single chosen format
 * and every listed format, each cut down to id, codec, language and note.
 */
const val AUDIO_SELECTION_TEMPLATE = """after_move:$AUDIO_SELECTION_PREFIX{"role":%(pandora_audio_role|null)j,"selected":%(requested_formats.:.{format_id,acodec,language,format_note})j,"single":%(.{format_id,acodec,language,format_note})j,"available":%(formats.:.{format_id,acodec,language,format_note})j}"""
const val AUDIO_FILE_TEMPLATE = "after_move:${AUDIO_FILE_PREFIX}%(filepath)s"
// Extracts the audio role from the "acont" xtag of the chosen audio URL into pandora_audio_role.
const val AUDIO_ROLE_PARSE =
    """before_dl:%(requested_formats.1.url,url|)s:(?is)^(?:.*?(?:[?&]xtags=|/xtags/)(?:[^&#/]*?(?::|%3A))?acont(?:=|%3D)(?P<pandora_audio_role>dubbed-auto|original|dubbed)(?=%3A|:|[&#/]|$).*|.*)$"""
/**
 * For example ja, ja-JP and jpn_x match, but ja-desc does not, because of the lookahead on desc.
 */
const val JAPANESE_AUDIO_PATTERN = """(?i)^(ja|jpn)([-_](?!desc(?:$|[-_]))[a-z0-9]+)*$"""
internal val AUDIO_ROLES = setOf("dubbed-auto", "original", "dubbed")

fun YoutubeDLRequest.addAudioSelectionOptions() {
    addOption("--parse-metadata", AUDIO_ROLE_PARSE)
    // The selection is printed both before download and after the move.
    addOption("--print", AUDIO_SELECTION_TEMPLATE.replaceFirst("after_move:", "before_dl:"))
    addOption("--print", AUDIO_SELECTION_TEMPLATE)
    addOption("--print", AUDIO_FILE_TEMPLATE)
    // Printing otherwise turns on simulation and quiet mode, so these three keep the real download
    // running with progress output.
    addOption("--no-simulate")
    addOption("--no-quiet")
    addOption("--progress")
}

fun isJapaneseAudio(language: String) = language.trim().matches(Regex(JAPANESE_AUDIO_PATTERN))

/**
 * MP3 takes an audio-only stream; other formats merge video capped by height with the filtered
 * audio, or take a combined stream.
 */
private fun preferredAudioFormatSelectorSelection(p: Preferences, height: String, language: String) =
    if (p.format == "MP3") {
        "bestaudio$language/best$language"
    } else {
        "bestvideo$height+bestaudio$language/best$height$language"
    }

/**
 * The three alternatives are joined with "/", so Japanese audio is tried first, then a note
 * containing original, then any audio.
 */
fun preferredAudioFormatSelector(p: Preferences, height: String) = listOf(
    preferredAudioFormatSelectorSelection(p, height, "[language~='$JAPANESE_AUDIO_PATTERN']"),
    preferredAudioFormatSelectorSelection(p, height, "[format_note~='(?i)original']"),
    preferredAudioFormatSelectorSelection(p, height, "")
).joinToString("/")

/**
 * NFKC folds full-width text, and every dash variant or underscore becomes "-", so "non_original"
 * is caught by the lookbehind in isOriginalAudioNote.
 */
private fun normalizedAudioNote(note: String) =
    Normalizer.normalize(note, Normalizer.Form.NFKC).replace(Regex("[\\u2010-\\u2015\\u2212_]"), "-")

fun isOriginalAudioNote(note: String): Boolean = normalizedAudioNote(note).contains(
    Regex("(?i)(?<!non-)\\boriginal\\b|オリジナル|元の音声|元音声")
)

fun isAutoDubbedAudioNote(note: String): Boolean = normalizedAudioNote(note).contains(
    Regex(
        "(?i)\\b(?:auto(?:matically)?[\\s-]*dubb(?:ed|ing)|dubb(?:ed|ing)[\\s-]*auto(?:matically)?)\\b" +
            "|自動(?:音声)?(?:吹き替え|吹替え?|ダビング)|オートダビング"
    )
)

/**
 * japanese is true if any candidate track is Japanese, false if some track has a real language tag
 * (not und, null or NA), and null if nothing is known. The other flags look only at selected
 * tracks with audio.
 */
fun audioDecision(selected: List<AudioTrack>, available: List<AudioTrack>): AudioDecision {
    val selectedWithAudio = selected.filter { it.hasAudio }
    val candidates = (available + selectedWithAudio).filter { it.hasAudio }
    val japanese = when {
        candidates.any { isJapaneseAudio(it.language) } -> true
        candidates.any { it.language.isNotBlank() && it.language !in listOf("und", "null", "NA") } -> false
        else -> null
    }
    return AudioDecision(
        japanese,
        selectedWithAudio.any { isJapaneseAudio(it.language) },
        selectedWithAudio.any { it.original },
        selectedWithAudio.any { it.autoDubbed },
        selectedWithAudio.joinToString("; ") {
            "format=${safeText(it.formatId)}, language=${safeText(it.language)}, role=${safeText(it.role)}, auto=${it.autoDubbed}"
        }
    )
}

/**
 * Keeps letters, digits and _-+. and cuts the result to 40 chars, so "ja JP!" becomes "jaJP"; a
 * blank result becomes unknown.
 */
private fun safeText(value: String): String = value.filter { it.isLetterOrDigit() || it in "_-+." }.take(40).ifBlank { "unknown" }

fun parseAudioSelection(line: String): AudioDecision? {
    val text = line.trim()
    // Any other line, an oversized line, or a JSON error caught by runCatching yields null.
    if (!text.startsWith(AUDIO_SELECTION_PREFIX) || text.length > 256_000) return null
    return runCatching {
        val json = JSONObject(text.removePrefix(AUDIO_SELECTION_PREFIX))
        val available = json.optJSONArray("available")?.let { array ->
            (0 until array.length()).mapNotNull(array::optJSONObject)
        }.orEmpty()
        val selected = json.optJSONArray("selected")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { parseAudioSelectionComplete(available, it) }
            }
        }.orEmpty()

        val single = json.optJSONObject("single")
        val singleFormatId = single?.optString("format_id").orEmpty()
        val completeSingle = available.firstOrNull {
            singleFormatId.isNotBlank() && it.optString("format_id") == singleFormatId
        } ?: single
        // A merged id such as "137+140" splits into two ids, each looked up in the available list.
        val mergedFormatIds = singleFormatId.split('+').filter { it.isNotBlank() }
        val completeMerged = mergedFormatIds.mapNotNull { formatId ->
            available.firstOrNull { it.optString("format_id") == formatId }
        }
        // Selected entries win. Otherwise the merged parts are used only if every id was found,
        // then the single entry.
        val fallback = selected.ifEmpty {
            when {
                mergedFormatIds.size > 1 && completeMerged.size == mergedFormatIds.size ->
                    completeMerged.map(::parseAudioSelectionTrack)
                completeSingle != null -> listOf(parseAudioSelectionTrack(completeSingle))
                else -> emptyList()
            }
        }
        // Any role outside AUDIO_ROLES becomes empty, and the role is applied only to tracks that
        // have audio.
        val role = json.optString("role").lowercase(Locale.ROOT).takeIf { it in AUDIO_ROLES }.orEmpty()
        audioDecision(
            fallback.map { if (it.hasAudio) it.copy(role = role) else it },
            parseAudioSelectionTracks(json.optJSONArray("available"))
        )
    }.getOrNull()
}

private fun parseAudioSelectionTrack(track: JSONObject) = AudioTrack(
    codec = track.optString("acodec", ""),
    language = track.optString("language", ""),
    note = track.optString("format_note", ""),
    formatId = track.optString("format_id", "")
)

private fun parseAudioSelectionTracks(available: JSONArray?): List<AudioTrack> = available?.let { array ->
    (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let(::parseAudioSelectionTrack)
    }
}.orEmpty()

private fun parseAudioSelectionComplete(available: List<JSONObject>, selected: JSONObject): AudioTrack {
    val formatId = selected.optString("format_id")
    // A blank format id never matches a listed entry.
    val listed = available.firstOrNull { !formatId.isBlank() && it.optString("format_id") == formatId }
    // Uses the selected value unless it is blank, NA or null; in that case the listed entry's
    // value is used.
    fun field(name: String) = selected.optString(name).takeIf {
        it.isNotBlank() && it !in listOf("NA", "null")
    } ?: listed?.optString(name).orEmpty()

    return AudioTrack(
        field("acodec"),
        field("language"),
        listOf(field("format_note"), listed?.optString("format_note").orEmpty())
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(" / "),
        formatId = formatId
    )
}

/**
 * canonicalFile resolves ".." and links before the parent check, so "work/../x/source.m4a" returns
 * null, as do .part, .ytdl, .json and extensionless files.
 */
fun selectedAudioSource(work: File, line: String): File? {
    if (!line.startsWith(AUDIO_FILE_PREFIX)) return null
    return runCatching {
        File(line.removePrefix(AUDIO_FILE_PREFIX)).canonicalFile.takeIf {
            it.parentFile == work.canonicalFile &&
                it.name.startsWith("source.") &&
                it.extension.lowercase(Locale.ROOT) !in listOf("part", "ytdl", "json", "")
        }
    }.getOrNull()
}
