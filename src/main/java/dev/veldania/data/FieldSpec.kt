/*
 * Describes one field by key, label, module and command; omitted settings default to RAW encoding
 * and bitIndex -1.
 */
package dev.veldania.data

data class FieldSpec(
    val key: String,
    val label: String,
    val module: Int,
    val command: Int,
    val encoding: Encoding = Encoding.RAW,
    val unit: String = "",
    val group: String = "车辆",
    val bitIndex: Int = -1,
)
