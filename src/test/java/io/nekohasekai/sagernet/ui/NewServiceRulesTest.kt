/*
 * Unit-tests NewServiceRules without Android: price previews interpolated between hour anchors,
 * rounded to hundreds and refused outside them, and which orders count as the same.
 */
package io.nekohasekai.sagernet.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NewServiceRulesTest {
    private val anchors = listOf(12L to 1000L, 24L to 1800L, 750L to 30000L)

    @Test
    fun priceInterpolatesBetweenAnchorsAndRoundsToHundreds() {
        assertEquals(1000, NewServiceRules.preview(anchors, 12))
        // 18 hours lies halfway from 12 to 24, so the price is 1000 + 0.5 × 800 = 1400, already a
        // multiple of 100.
        assertEquals(1400, NewServiceRules.preview(anchors, 18))
        assertEquals(30000, NewServiceRules.preview(anchors, 750))
    }

    @Test(expected = IllegalArgumentException::class)
    fun priceRefusesHoursOutsideTheAnchors() {
        NewServiceRules.preview(anchors, 11)
    }

    @Test
    fun reservedOrdersMatchOnHoursAndFlexOrdersOnModeOnly() {
        assertTrue(NewServiceRules.sameOrder("reserved", 24, "reserved", 24))
        assertFalse(NewServiceRules.sameOrder("reserved", 24, "reserved", 48))
        // Flex orders match whatever their hours, here 24 against 0.
        assertTrue(NewServiceRules.sameOrder("flex", 24, "flex", 0))
    }
}
