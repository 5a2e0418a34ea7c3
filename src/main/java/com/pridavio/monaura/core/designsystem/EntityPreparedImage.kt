/*
 * Pairs a prepared image's file path with its media kind, compared by value.
 */
package com.pridavio.monaura.core.designsystem

data class EntityPreparedImage(val path: String, val kind: EntityMediaKind)
