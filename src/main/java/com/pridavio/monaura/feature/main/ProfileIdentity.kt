/*
 * Holds a profile's display name, an optional avatar string and an optional membership start
 * instant.
 */
package com.pridavio.monaura.feature.main

import java.time.Instant

data class ProfileIdentity(
    val name: String = "",
    val avatar: String? = null,
    val memberSince: Instant? = null
)
