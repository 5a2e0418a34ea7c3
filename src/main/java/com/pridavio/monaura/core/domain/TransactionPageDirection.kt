/*
 * Tells loadPage to start fresh or to page toward older or newer items.
 */
package com.pridavio.monaura.core.domain

enum class TransactionPageDirection { INITIAL, OLDER, NEWER }
