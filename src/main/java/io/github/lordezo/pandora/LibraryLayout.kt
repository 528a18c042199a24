/*
 * Lists the library display styles, each with an id, a label and a column count.
 */
package io.github.lordezo.pandora

enum class LibraryLayout(val id: String, val label: String, val columns: Int) {
    STANDARD("standard", "標準リスト", 1),
    COMPACT("compact", "コンパクト", 1),
    DETAILS("details", "詳細リスト", 1),
    GRID_TWO("grid_two", "2列グリッド", 2),
    GRID_THREE("grid_three", "3列グリッド", 3),
    LARGE("large", "大きいサムネイル", 1),
    DETAILS_WORK("details_work", "作品リスト", 1);

    companion object {
        /**
         * Any id matching no entry, including null, falls back to STANDARD.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: STANDARD
    }
}
