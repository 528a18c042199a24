/*
 * Records how audio was chosen and maps the flags to a Japanese status label.
 */
package io.github.lordezo.pandora

data class AudioDecision(
    val japaneseAvailable: Boolean?,
    val usesJapanese: Boolean,
    val original: Boolean,
    val autoDubbed: Boolean,
    val details: String = ""
) {
    val label: String
        get() = when {
            usesJapanese && autoDubbed && !original -> "日本語の自動吹き替えを使用"
            usesJapanese -> "日本語音声を使用"
            autoDubbed && !original -> "自動吹き替え音声を使用"
            japaneseAvailable == true -> "日本語音声を選択できず、通常音声を使用"
            japaneseAvailable == false && original -> "日本語音声なし・元音声を使用"
            japaneseAvailable == false -> "日本語音声なし・通常音声を使用"
            else -> "音声の言語を判別できず、通常音声を使用"
        }
}
