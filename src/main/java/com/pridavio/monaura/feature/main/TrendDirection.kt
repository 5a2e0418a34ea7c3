/*
 * Declares a three-value enum for trend direction with no behavior.
 */
package com.pridavio.monaura.feature.main

enum class TrendDirection { RISING, FALLING, FLAT }
