/*
 * Holds one keyed vehicle reading with its display text, unit, state, raw integers and two
 * timestamps, starting as a waiting placeholder.
 */
package dev.veldania.data

data class VehicleValue(
    val key: String,
    val label: String,
    val value: String = "--",
    val unit: String = "",
    val state: ValueState = ValueState.WAITING,
    val raw: List<Int> = emptyList(),
    val checkedAt: Long = 0L,
    val eventAt: Long = 0L,
    val detail: String = "等待连接",
) {
    /**
     * True only for VALID, RAW or REFERENCE states; every other state gives false.
     */
    val usable: Boolean
        get() = state == ValueState.VALID || state == ValueState.RAW || state == ValueState.REFERENCE
}
