/*
 * Immutable value holding an id, an expanded flag and a drag offset in dp.
 */
package com.pridavio.monaura.feature.main

internal data class StackPreview(val id: String, val expanded: Boolean, val dragDp: Float)
