/*
 * Pairs a stored identity with editable name and avatar drafts plus status flags; the defaults
 * mean work is in progress and nothing has loaded yet.
 */
package com.pridavio.monaura.feature.main

data class ProfileIdentityState(
    val identity: ProfileIdentity = ProfileIdentity(),
    val editing: Boolean = false,
    val name: String = "",
    val avatar: String? = null,
    val working: Boolean = true,
    val error: Boolean = false,
    val loaded: Boolean = false
)
