package dev.veldania.split.data

// Orders launch apps by their label.
class SplitScreenManagerStartInvokeSuspendInlinedSortedByClosure1x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as LaunchApp).label, (b as LaunchApp).label)
}
