/*
 * Gives the two source values for a category entry: PROFILE and SETTINGS.
 */
package com.pridavio.monaura

enum class CategoryEntrySource {
    PROFILE,
    SETTINGS,
}
