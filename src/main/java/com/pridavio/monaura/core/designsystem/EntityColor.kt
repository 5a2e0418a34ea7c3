/*
 * A fixed set of twelve palette entries, each holding its color as a six-digit hex string with a
 * leading '#'.
 */
package com.pridavio.monaura.core.designsystem

/**
 * Categorical palette colors, each with its hex value.
 */
enum class EntityColor(val hex: String) {
    BLUE("#007AFF"),
    GREEN("#34C759"),
    ORANGE("#FF9500"),
    RED("#FF3B30"),
    PURPLE("#AF52DE"),
    PINK("#FF2D55"),
    YELLOW("#FFCC00"),
    INDIGO("#5856D6"),
    TEAL("#30B0C7"),
    MINT("#00C7BE"),
    CYAN("#32ADE6"),
    BROWN("#A2845E"),
}
