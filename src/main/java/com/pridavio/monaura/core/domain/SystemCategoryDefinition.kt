/*
 * Describes one catalog category: identifier, English and Chinese names, icon, kind, optional
 * parent and sort order.
 */
package com.pridavio.monaura.core.domain

data class SystemCategoryDefinition(
    val identifier: String,
    val name: String,
    val chineseName: String,
    val icon: String,
    val kind: String,
    val parentIdentifier: String?,
    val order: Int,
)
