/*
 * Bundles a paper's x/y position, opacity and shadow settings into one value.
 */
package com.pridavio.monaura.feature.transaction.banknote

internal data class PaperPose(
val x: Double,
val y: Double,
val m: BAffine,
val opacity: Double,
val shadowOpacity: Double,
val shadowRadius: Double,
val shadowOffsetY: Double,
)
