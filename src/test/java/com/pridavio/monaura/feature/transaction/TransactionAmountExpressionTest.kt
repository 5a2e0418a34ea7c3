/*
 * Checks the amount expression evaluator: signed sums with dot or comma decimals, with a trailing
 * operator ignored and anything else rejected as null. Also checks external amount normalization,
 * which removes locale grouping, maps full-width operators to ASCII, and gives null for ambiguous
 * or misplaced separators.
 */
package com.pridavio.monaura.feature.transaction

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TransactionAmountExpressionTest {
    @Test
    fun evaluatesSignedTermsAndRejectsOthers() {
        assertEquals(BigDecimal("15.5"), TransactionAmountExpression.evaluateOrNull("12+3.5"))
        assertEquals(BigDecimal("7.25"), TransactionAmountExpression.evaluateOrNull("10-2,75"))
        // A trailing "+" with no term after it is ignored, so "5+" evaluates to 5.
        assertEquals(BigDecimal("5"), TransactionAmountExpression.evaluateOrNull("5+"))
        assertNull(TransactionAmountExpression.evaluateOrNull(""))
        assertNull(TransactionAmountExpression.evaluateOrNull("1.2.3"))
        assertNull(TransactionAmountExpression.evaluateOrNull("2*3"))
    }

    @Test
    fun normalizesTypedAmounts() {
        val us = java.util.Locale.US
        assertEquals("1234.5", normalizeExternalAmount("1,234.5", us))
        assertEquals("12+3.5", normalizeExternalAmount("12＋3.5", us))
        assertEquals("1234.5", normalizeExternalAmount("1.234,5", java.util.Locale.GERMANY))
        assertNull(normalizeExternalAmount("12,34.5", us))
        // Under the US locale a single dot followed by three digits is expected to be refused, not
        // read as 1.234 or 1234.
        assertNull(normalizeExternalAmount("1.234", us))
        assertNull(normalizeExternalAmount("", us))
    }
}
