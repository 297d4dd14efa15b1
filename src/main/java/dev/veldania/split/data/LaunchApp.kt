/*
 * Pairs an app component string with the label shown for it.
 */
package dev.veldania.split.data

data class LaunchApp(val component: String, val label: String)
