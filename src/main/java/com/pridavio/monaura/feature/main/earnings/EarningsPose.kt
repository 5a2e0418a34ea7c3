/*
 * Immutable value holding one body's position, yaw and pitch, progress, contact and shadow height.
 */
package com.pridavio.monaura.feature.main.earnings

data class EarningsPose(
  val body: EarningsBody,
  val x: Float,
  val y: Float,
  val z: Float,
  val yaw: Float,
  val pitch: Float,
  val progress: Float,
  val contact: EarningsContact,
  val shadowY: Float,
)
