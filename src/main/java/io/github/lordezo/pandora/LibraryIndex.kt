/*
 * Sorts titles into jump-index buckets and maps touches on an index bar to a bucket label. Bucket
 * choice uses the first letter or digit after NFKC normalisation.
 */
package io.github.lordezo.pandora

import java.text.Normalizer
import java.util.Locale

val LIBRARY_INDEX_LABELS = listOf("#", "あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ", "漢") +
    ('A'..'Z').map(Char::toString)

fun libraryIndexLabel(title: String): String {
    // NFKC folds full-width and half-width forms first; -1 means the title has no letter or digit.
    val first = Normalizer.normalize(title, Normalizer.Form.NFKC).codePoints().filter(Character::isLetterOrDigit).findFirst().orElse(-1)
    if (first < 0) return "#"
    if (Character.UnicodeScript.of(first) == Character.UnicodeScript.HAN) return "漢"
    // Non-Han code points outside the BMP cannot become one Char, so they go to "#".
    if (first > Char.MAX_VALUE.code) return "#"
    // Katakana is folded onto the matching hiragana
    val kana = first.toChar().let { if (it in 'ァ'..'ヶ') it - 0x60 else it }
    if (kana == 'ゔ') return "あ"
    if (kana == 'ゕ' || kana == 'ゖ') return "か"
    if (kana !in 'ぁ'..'ゖ') {
        val upper = first.toChar().uppercaseChar()
        return if (upper in 'A'..'Z') upper.toString() else "#"
    }
    // Each bound is the first character of the next gojūon row
    return when {
        kana.code < 0x304B -> "あ"; kana.code < 0x3055 -> "か"; kana.code < 0x305F -> "さ"
        kana.code < 0x306A -> "た"; kana.code < 0x306F -> "な"; kana.code < 0x307E -> "は"
        kana.code < 0x3083 -> "ま"; kana.code < 0x3089 -> "や"; kana.code < 0x308E -> "ら"; else -> "わ"
    }
}

/**
 * Every label returned is in the list, so the index is 0..37; padding makes "09" sort before "10",
 * and Latin titles ("A" gives "12") sort after kanji ("11").
 */
fun libraryTitleKey(title: String): String =
    LIBRARY_INDEX_LABELS.indexOf(libraryIndexLabel(title)).toString().padStart(2, '0') +
        Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase(Locale.ROOT)

/**
 * Keeps the first row index per label, skipping blank titles.
 */
fun libraryIndexTargets(rows: List<LibraryIndexRow>): Map<String, Int> {
    val first = LinkedHashMap<String, Int>()
    rows.forEachIndexed { index, song -> if (song.title.isNotBlank()) first.putIfAbsent(libraryIndexLabel(song.title), index) }
    return LIBRARY_INDEX_LABELS.mapNotNull { label -> first[label]?.let { label to it } }.toMap()
}

/**
 * With 38 labels, y = 150 and height = 300 give index 19, which is "H"; touches outside the bar
 * clamp to the first or last label.
 */
fun libraryIndexAt(labels: List<String>, y: Float, height: Int): String? =
    if (labels.isEmpty() || height <= 0 || !y.isFinite()) null
    else labels[(y / height * labels.size).toInt().coerceIn(labels.indices)]
