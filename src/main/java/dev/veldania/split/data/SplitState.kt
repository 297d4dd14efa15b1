/*
 * Immutable snapshot of the manager's status that the handlers change through copy, so each update
 * replaces the whole value; the defaults describe the state before any connection.
 */
package dev.veldania.split.data

data class SplitState(
    val activationMode: String = "shizuku",
    val phase: String = "准备连接",
    val detail: String = "",
    val authorized: Boolean = false,
    val connected: Boolean = false,
    val busy: Boolean = false,
    val apps: List<LaunchApp> = emptyList(),
    val diagnostics: String = "",
    val hasSession: Boolean = false,
    val freeformEnabled: Boolean = false,
    val canRestore: Boolean = false,
    val nativeSplitSupported: Boolean = false,
    val freeformForced: Boolean = false,
)
