/*
 * Pure helpers that gate transaction editor requests by policy, pick the navigation layer on top,
 * and decide whether an editor store is released.
 */
package com.pridavio.monaura

import com.pridavio.monaura.core.domain.TransactionContextActionPolicy
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

fun transactionEditorRequest(
    id: String,
    kind: TransactionKind,
    status: TransactionStatus,
    copy: Boolean
): TransactionEditorRequest? {
    val capabilities = TransactionContextActionPolicy.capabilities(kind, status)
    // && binds tighter than ||, so a copy request needs canCopy and an edit request needs canEdit;
    // anything else yields null.
    return if (copy && capabilities.canCopy || !copy && capabilities.canEdit) {
        TransactionEditorRequest(id, copy)
    } else {
        null
    }
}

fun topNavigationLayer(
    visible: Set<MainNavigationLayer>,
    screenshotEntry: Boolean = false
): MainNavigationLayer = when {
    // Example: {MAIN, TRANSACTION, RECEIPT} with screenshotEntry gives TRANSACTION; without it,
    // the highest ordinal, RECEIPT, wins; an empty set gives MAIN.
    screenshotEntry &&
        MainNavigationLayer.TRANSACTION in visible &&
        visible.none { it in setOf(MainNavigationLayer.STARTUP, MainNavigationLayer.PRO, MainNavigationLayer.LOCKED) } ->
        if (MainNavigationLayer.TRANSACTION_CATEGORIES in visible) {
            MainNavigationLayer.TRANSACTION_CATEGORIES
        } else {
            MainNavigationLayer.TRANSACTION
        }
    else -> visible.maxByOrNull { it.ordinal } ?: MainNavigationLayer.MAIN
}

/**
 * Keeps the store only across a configuration change while its target is still visible; every
 * other disposal releases it.
 */
fun shouldReleaseEditorOnDispose(
    isChangingConfigurations: Boolean,
    targetVisible: Boolean
) = !isChangingConfigurations || !targetVisible
