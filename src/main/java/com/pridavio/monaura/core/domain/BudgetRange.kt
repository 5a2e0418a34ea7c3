/*
 * Pairs two instants marking a span's start and end, and no ordering between them is checked.
 */
package com.pridavio.monaura.core.domain

import java.time.Instant

data class BudgetRange(val startInclusive: Instant, val endExclusive: Instant)
