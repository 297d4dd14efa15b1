/*
 * Display id, pixel bounds and density of the region to split.
 */
package dev.veldania.split.data

data class SplitArea(
    val displayId: Int,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val density: Float,
)
