package com.pridavio.monaura.core.domain

enum class BudgetPeriod(val storageValue: String) {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly"),
    YEARLY("yearly"),
    CUSTOM("custom"),
}
