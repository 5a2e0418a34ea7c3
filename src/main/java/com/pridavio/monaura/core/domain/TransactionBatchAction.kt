package com.pridavio.monaura.core.domain

/** Operation applied to a batch of selected transactions. */
enum class TransactionBatchAction { CATEGORY, ACCOUNT, DELETE }
