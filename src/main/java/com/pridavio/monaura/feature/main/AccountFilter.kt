/*
 * Four account filter values: ALL, ASSET, CREDIT and BUDGET.
 */
package com.pridavio.monaura.feature.main

enum class AccountFilter {
    ALL,
    ASSET,
    CREDIT,
    BUDGET,
}
