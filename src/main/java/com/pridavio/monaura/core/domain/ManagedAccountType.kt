/*
 * Two account kinds, each paired with the string used to store it.
 */
package com.pridavio.monaura.core.domain

enum class ManagedAccountType(val storageValue: String) {
    ASSET("asset"),
    CREDIT("credit"),
}
