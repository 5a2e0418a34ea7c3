package com.pridavio.monaura.feature.account

import com.pridavio.monaura.core.domain.AccountDetailSnapshot
import com.pridavio.monaura.core.domain.AccountFailureReason
import com.pridavio.monaura.core.domain.AccountManagementSnapshot

/**
 * 展示快照、异步详情以及操作结果。
 */
data class AccountUiState(
    val management: AccountManagementSnapshot = AccountManagementSnapshot.Empty,
    val detail: AccountDetailSnapshot? = null,
    val isLoading: Boolean = true,
    val isDetailLoading: Boolean = false,
    val detailReadFailed: Boolean = false,
    val isWorking: Boolean = false,
    val errorReason: AccountFailureReason? = null,
    val errorMessage: String? = null,
    val recovery: AccountRecovery? = null,
)
