package com.pridavio.monaura.core.domain

/**
 * 会员档案.
 *
 * @property autoRenewing 是否自动续订, 空表示未知.
 * @property hasSubscription 是否为订阅, 默认除永久版外都是.
 */
data class ProMembership(
    val plan: ProPlan,
    val autoRenewing: Boolean? = null,
    val hasSubscription: Boolean = plan != ProPlan.LIFETIME,
)
