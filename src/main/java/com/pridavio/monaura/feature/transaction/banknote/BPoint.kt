package com.pridavio.monaura.feature.transaction.banknote

// 평면 위의 점 (x, y).
data class BPoint(val x: Double, val y: Double) {
    companion object {
        val zero = BPoint(0.0, 0.0)
    }
}
