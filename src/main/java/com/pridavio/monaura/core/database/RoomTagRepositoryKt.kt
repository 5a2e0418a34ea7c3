/*
 * Shared tag helpers: they map a stored row to its domain form and raise typed tag errors.
 */
@file:JvmName("RoomTagRepositoryKt")

package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.ManagedTag
import com.pridavio.monaura.core.domain.TagFailureReason
import com.pridavio.monaura.core.domain.TagRepositoryException

/**
 * The deletion flag and timestamps are dropped.
 */
internal fun TagEntity.toManaged(): ManagedTag = ManagedTag(
    id = id,
    name = name,
    color = color,
    sortOrder = sortOrder,
)

/**
 * Returns Nothing, so callers can use it after ?: to get a non-null value.
 */
internal fun failure(reason: TagFailureReason, message: String): Nothing =
    throw TagRepositoryException(reason, message)
