/*
 * Holds a list of earnings pieces with remainder and omitted amounts as Long values.
 */
package com.pridavio.monaura.feature.main.earnings

data class EarningsMoneyPlan(val pieces: List<EarningsPiece>, val remainder: Long,
    val omitted: Long)
