/*
 * Under ascending order, sorts entries whose id equals originalNode first, because they map to 0
 * and all others map to 1; the other entries compare equal among themselves.
 */
package io.nekohasekai.sagernet.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class OriginalNodeFirstComparator(private val originalNode: String) : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject) = compareValues(
        if (left.optString("id") == originalNode) 0 else 1,
        if (right.optString("id") == originalNode) 0 else 1,
    )
}
