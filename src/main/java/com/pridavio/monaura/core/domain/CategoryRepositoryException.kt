/*
 * Carries a CategoryFailureReason; handlers catching IllegalArgumentException also catch this
 * exception.
 */
package com.pridavio.monaura.core.domain

class CategoryRepositoryException(
    val reason: CategoryFailureReason,
    message: String,
) : IllegalArgumentException(message)
