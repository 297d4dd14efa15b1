/*
 * Door position as one of three states: open, closed or unknown.
 */
package dev.veldania.ui

internal enum class DoorPosition { OPEN, CLOSED, UNKNOWN }
