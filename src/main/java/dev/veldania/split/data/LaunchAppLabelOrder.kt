package dev.veldania.split.data

// Orders launch apps by their label.
class LaunchAppLabelOrder : Comparator<LaunchApp> {
    override fun compare(a: LaunchApp, b: LaunchApp): Int =
        compareValues(a.label, b.label)
}
