/*
 * Carries the CsvProblem, and sometimes a line number, from CsvCodec failures
 */
package com.pridavio.monaura.core.domain

class CsvDataException(val problem: CsvProblem, val row: Int? = null) : Exception(problem.name)
