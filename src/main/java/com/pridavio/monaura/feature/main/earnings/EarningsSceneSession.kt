/*
 * Tracks a scene's lifecycle through phases that only move forward, reporting whether each
 * transition took effect.
 */
package com.pridavio.monaura.feature.main.earnings

class EarningsSceneSession {
  enum class Phase { LOADING, READY, FAILED, CLOSED }

  var phase: Phase = Phase.LOADING; private set

  fun ready(): Boolean =
    (phase == Phase.LOADING).also {
      if (it) phase = Phase.READY
    }

  /**
   * Returns false once FAILED or CLOSED, so failure is reported at most once.
   */
  fun fail(): Boolean =
    (phase == Phase.LOADING || phase == Phase.READY).also {
      if (it) phase = Phase.FAILED
    }

  fun close() {
    phase = Phase.CLOSED
  }
}
