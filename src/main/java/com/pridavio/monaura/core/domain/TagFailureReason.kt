/*
 * Lists the causes a tag operation can fail with, carried by TagRepositoryException.
 */
package com.pridavio.monaura.core.domain

enum class TagFailureReason {
    INVALID_NAME,
    DUPLICATE_NAME,
    TAG_NOT_FOUND,
}
