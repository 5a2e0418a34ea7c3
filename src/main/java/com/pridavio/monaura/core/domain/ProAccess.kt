/*
 * Decides whether a feature or addition that has a free quota may go ahead. isPro asks the
 * membership supplier again on every check. Each require function calls its matching allows check,
 * or isPro, and throws ProRequired when refused. The companion holds the free limits and the rule
 * for what takes up a total-budget slot.
 */
package com.pridavio.monaura.core.domain

import java.time.Instant

/**
 * 带额度功能的判定，免费版超出额度时要求高级版。
 */
class ProAccess(private val hasMembership: () -> Boolean) {
    val isPro: Boolean get() = hasMembership()

    /**
     * A member always passes; otherwise used=4, limit=5 passes, and used=5 fails.
     */
    fun allowsAddition(used: Int, limit: Int): Boolean = isPro || used < limit

    /**
     * 已用数量达到上限且不是高级版时抛出 [ProRequired]。
     */
    fun requireAddition(used: Int, limit: Int) {
        if (!allowsAddition(used, limit)) throw ProRequired()
    }

    /**
     * 不是高级版时抛出 [ProRequired]。
     */
    fun requirePro() {
        if (!isPro) throw ProRequired()
    }

    /**
     * 附件数超过免费数且含有此前没有的附件时，要求高级版。
     */
    fun requireAttachments(previous: List<String>, next: List<String>) {
        // With FREE_ATTACHMENTS = 1, a list of one or none passes. Above that, only an entry
        // missing from previous needs Pro, so keeping or removing old ones is still allowed.
        if (next.size <= ProAccess.FREE_ATTACHMENTS) return
        if (next.any { it !in previous }) requirePro()
    }

    fun requireBudget(
        categories: Boolean,
        occupiesTotalSlot: Boolean,
        hadCategories: Boolean,
        occupiedTotalSlot: Boolean,
        reactivating: Boolean,
        otherTotalSlots: Int,
    ) {
        if (!allowsBudget(categories, occupiesTotalSlot, hadCategories, occupiedTotalSlot, reactivating, otherTotalSlots)) {
            throw ProRequired()
        }
    }

    fun allowsBudget(
        categories: Boolean,
        occupiesTotalSlot: Boolean,
        hadCategories: Boolean,
        occupiedTotalSlot: Boolean,
        reactivating: Boolean,
        otherTotalSlots: Int,
    ): Boolean {
        if (isPro) return true
        // A free user cannot add categories to a budget or reactivate a category budget. Editing a
        // budget that already had categories passes.
        if (categories && (!hadCategories || reactivating)) return false
        // Passes when the budget takes no total slot or already held one. Otherwise it fails once
        // otherTotalSlots reaches 1.
        return !occupiesTotalSlot || occupiedTotalSlot || otherTotalSlots < FREE_TOTAL_BUDGETS
    }

    companion object {
        const val FREE_ACCOUNTS = 5
        const val FREE_ATTACHMENTS = 1

        /**
         * 单条记录可附带的最多附件数。
         */
        const val MAX_ATTACHMENTS = 9

        const val FREE_TAGS = 3
        const val FREE_TOTAL_BUDGETS = 1

        /**
         * 不分类别、仍在生效且未设结束时间或结束时间晚于当前的预算，占一个总预算名额。
         */
        fun occupiesTotalBudgetSlot(
            hasCategories: Boolean,
            isActive: Boolean,
            customEnd: Instant?,
            now: Instant,
        ): Boolean = !hasCategories && isActive && (customEnd == null || customEnd > now)
    }
}
