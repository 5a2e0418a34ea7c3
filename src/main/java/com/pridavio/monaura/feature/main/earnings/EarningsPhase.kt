package com.pridavio.monaura.feature.main.earnings

internal enum class EarningsPhase {
    WAITING,
    WORKING,
    FINISHED,
    REST
}
