/*
 * Holds one nullable path string, and null is an allowed value.
 */
package com.pridavio.monaura.core.domain

data class BudgetCoverChange(val path: String?)
