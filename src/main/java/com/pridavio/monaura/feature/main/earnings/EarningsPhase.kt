/*
 * Enumerates four earnings phases: waiting, working, finished and rest.
 */
package com.pridavio.monaura.feature.main.earnings

enum class EarningsPhase {
    WAITING,
    WORKING,
    FINISHED,
    REST
}
