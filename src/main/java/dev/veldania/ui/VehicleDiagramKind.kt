/*
 * Distinguishes the two vehicle diagram kinds: doors and windows.
 */
package dev.veldania.ui

internal enum class VehicleDiagramKind {
    DOORS,
    WINDOWS,
}
