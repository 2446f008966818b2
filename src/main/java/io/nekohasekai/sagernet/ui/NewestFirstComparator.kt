/*
 * Sorts files newest first: with a at 200 and b at 100, compareValues(100, 200) is negative, so a
 * precedes b.
 */
package io.nekohasekai.sagernet.ui

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

internal class NewestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
