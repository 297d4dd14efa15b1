package dev.veldania.features

import java.io.File

/** Orders files by name, descending. */
class TripFileNameDescending : Comparator<File> {
    public override fun compare(a: File, b: File): Int {
        return compareValues(b.name, a.name)
    }
}
