/*
 * Bundles one frame's poses, an active flag, optional exchange poses and a count.
 */
package com.pridavio.monaura.feature.main.earnings

data class EarningsFrame(
    val poses: List<EarningsPose>,
    val active: Boolean,
    val exchange: List<EarningsExchangePose> = emptyList(),
    val exchanges: Int = 0
)
