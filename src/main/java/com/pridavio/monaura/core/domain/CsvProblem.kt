/*
 * Names each kind of failure that CSV reading, parsing or writing can report.
 */
package com.pridavio.monaura.core.domain

enum class CsvProblem { FORMAT, HEADER, EMPTY, DATE, TYPE, AMOUNT, CURRENCY, ACCOUNT, CATEGORY, AMBIGUOUS_CATEGORY, EXCHANGE_RATE, METADATA, READ, WRITE, TOO_LARGE }
