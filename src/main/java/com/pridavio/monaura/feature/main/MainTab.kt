/*
 * Defines three tab values, HOME, STATISTICS and PROFILE, in a fixed declaration order.
 */
package com.pridavio.monaura.feature.main

enum class MainTab {
    HOME,
    STATISTICS,
    PROFILE
}
