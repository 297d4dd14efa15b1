package dev.veldania.ui

private enum class DoorPosition { OPEN, CLOSED, UNKNOWN }
