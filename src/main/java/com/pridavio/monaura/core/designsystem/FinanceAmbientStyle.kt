/*
 * Selects the glow alphas and second glow that financeAmbientCanvas draws.
 */
package com.pridavio.monaura.core.designsystem

enum class FinanceAmbientStyle {
    PAGE,
    ENTITY_EDITOR,
    ENTRY_SHEET,
}
