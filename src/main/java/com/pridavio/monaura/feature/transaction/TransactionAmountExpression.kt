package com.pridavio.monaura.feature.transaction

import java.math.BigDecimal

/** Evaluates an amount written as a sum of signed decimal terms; returns null when it does not parse. */
internal object TransactionAmountExpression {
    fun evaluateOrNull(input: String): BigDecimal? = runCatching { evaluate(input) }.getOrNull()

    private fun evaluate(input: String): BigDecimal {
        val value = input.trim().replace(',', '.').trimEnd('+', '-')
        require(value.isNotEmpty())
        val terms = Regex("[+-]?([0-9]+[.]?[0-9]*|[.][0-9]+)").findAll(value).toList()
        require(terms.isNotEmpty() && terms.joinToString("") { it.value } == value)
        require(terms.drop(1).all { it.value.first() == '+' || it.value.first() == '-' })
        return terms.fold(BigDecimal.ZERO) { acc, match -> acc.add(BigDecimal(match.value)) }
    }
}
