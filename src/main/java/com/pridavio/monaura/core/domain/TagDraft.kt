/*
 * Holds the name and color string entered for a tag.
 */
package com.pridavio.monaura.core.domain

data class TagDraft(
    val name: String,
    val color: String,
)
