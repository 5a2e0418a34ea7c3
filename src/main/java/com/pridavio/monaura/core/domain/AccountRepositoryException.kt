/*
 * Pairs an AccountFailureReason with a message as an IllegalArgumentException.
 */
package com.pridavio.monaura.core.domain

class AccountRepositoryException(val reason: AccountFailureReason, message: String) : IllegalArgumentException(message)
