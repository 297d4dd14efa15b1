/*
 * Lists the ten states a field's value can be reported in, starting with WAITING.
 */
package dev.veldania.data

enum class ValueState {
    WAITING,
    VALID,
    RAW,
    REFERENCE,
    NO_DATA,
    INVALID,
    DENIED,
    ERROR,
    STALE,
    UNCONFIRMED,
}
