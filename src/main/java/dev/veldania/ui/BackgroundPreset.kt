/*
 * Lists the built-in background choices, each carrying its display label.
 */
package dev.veldania.ui

enum class BackgroundPreset(
    val label: String,
) {
    WHITE_BLUE("\u767d\u84dd \u00b7 \u9ed8\u8ba4"),
    PALE_BLUE("\u6de1\u84dd\u80cc\u666f"),
}
