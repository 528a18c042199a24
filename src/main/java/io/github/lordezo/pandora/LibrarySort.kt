/*
 * Five library sort orders, each carrying its own display label.
 */
package io.github.lordezo.pandora

enum class LibrarySort(val label: String) {
    NEWEST("追加が新しい順"), OLDEST("追加が古い順"), TITLE("タイトル順"), LONGEST("長い順"), SHORTEST("短い順")
}
