/*
 * Sorts files by lastModified, newest first, by passing b before a to compareValues. Ties return
 * 0.
 */
package io.nekohasekai.sagernet.ui

import java.io.File

// Newest files first
class FunmegoNewServiceLocalReportsComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return kotlin.comparisons.compareValues(b.lastModified(), a.lastModified())
    }
}
