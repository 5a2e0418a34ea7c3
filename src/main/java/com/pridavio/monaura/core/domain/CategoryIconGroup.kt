/*
 * Pairs a group key with its ordered list of icon strings.
 */
package com.pridavio.monaura.core.domain

data class CategoryIconGroup(
    val key: String,
    val values: List<String>
)
