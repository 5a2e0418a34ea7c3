/*
 * Detects account names that clash after trimming, stripping combining marks and lowercasing, and
 * skips the account being edited.
 */
package com.pridavio.monaura.core.domain

import java.text.Normalizer

/** Canonical key for accent/case-insensitive duplicate checks. */
fun accountNameKey(name: String): String {
    val decomposed = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
    return decomposed.replace(Regex("\\p{M}+"), "").lowercase()
}

fun hasDuplicateAccountName(name: String, editingId: String?, accounts: List<ManagedAccount>): Boolean {
    val key = accountNameKey(name)
    // Blank names never count as duplicates; for example "Café " and "cafe" both reduce to the key
    // cafe.
    return key.isNotEmpty() && accounts.any { it.id != editingId && accountNameKey(it.name) == key }
}
