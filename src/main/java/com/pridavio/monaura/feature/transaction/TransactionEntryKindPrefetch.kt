package com.pridavio.monaura.feature.transaction

internal suspend fun TransactionEntryViewModel.prefetchOtherKinds(
    missing: List<TransactionEntryKind>,
) {
    // Failed loads are ignored, and putIfAbsent keeps options that are already stored.
    missing.forEach { candidate ->
        runCatching { repository.loadOptions(candidate.modelKind) }
            .onSuccess { kindOptions.putIfAbsent(candidate, it) }
    }
}
