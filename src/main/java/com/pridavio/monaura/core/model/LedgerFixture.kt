/*
 * Describes one complete ledger data set that can be serialized, with each kind of ledger record
 * kept in its own list.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

/**
 * Each list's element type must also be serializable, or the generated serializer will not
 * compile.
 */
@Serializable
data class LedgerFixture(
    val schemaVersion: Int,
    val fixtureId: String,
    val description: String,
    val accounts: List<FixtureAccount>,
    val categories: List<FixtureCategory>,
    val tags: List<FixtureTag>,
    val budgets: List<FixtureBudget>,
    val transactions: List<FixtureTransaction>,
    val entries: List<FixtureEntry>
)
