/*
 * Holds the 200 ms wait before loading feedback appears.
 */
package com.pridavio.monaura.core.designsystem

object MonauraLoadingTokens {
    const val feedbackDelayMillis: Long = 200L
}
