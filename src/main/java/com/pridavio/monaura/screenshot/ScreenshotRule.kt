/*
 * Describes a keyword rule with optional category and account ids; a random UUID string id is
 * generated unless one is given.
 */
package com.pridavio.monaura.screenshot

import java.util.UUID

data class ScreenshotRule(
    val id: String = UUID.randomUUID().toString(),
    val keywords: List<String>,
    val all: Boolean = false,
    val categoryId: String? = null,
    val accountId: String? = null,
    val enabled: Boolean = true
)
