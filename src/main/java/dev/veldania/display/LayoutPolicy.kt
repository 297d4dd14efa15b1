/*
 * Chooses a layout mode from the window size in dp and requires more width as the font scale
 * grows. Non-positive sizes give COMPACT.
 */
package dev.veldania.display

object LayoutPolicy {
    enum class Mode { COMPACT, LANDSCAPE, EXTRA_WIDE }

    fun mode(widthDp: Float, heightDp: Float, fontScale: Float = 1f): Mode {
        if (widthDp <= 0f || heightDp <= 0f) return Mode.COMPACT
        // 字号放大时按比例压缩有效宽度。
        val effective = widthDp / fontScale.coerceAtLeast(1f)
        return when {
            // For 1920 × 720 dp at scale 1, the ratio is about 2.67 and the height is at least
            // 280, so the result is EXTRA_WIDE.
            effective >= 900f && widthDp / heightDp >= 2.4f && heightDp >= 280f -> Mode.EXTRA_WIDE
            effective >= 600f && heightDp >= 300f -> Mode.LANDSCAPE
            else -> Mode.COMPACT
        }
    }
}
