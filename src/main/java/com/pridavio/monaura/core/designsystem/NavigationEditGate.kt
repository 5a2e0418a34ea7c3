package com.pridavio.monaura.core.designsystem

import androidx.compose.runtime.mutableStateMapOf

/**
 * Tracks edit owners; navigation counts as editing while any owner holds the gate.
 */
class NavigationEditGate {
    /**
     * Keyed by owner, so acquiring twice counts once and a single release frees it. Snapshot state
     * lets readers of isEditing recompose.
     */
    private val owners = mutableStateMapOf<Any, Unit>()

    val isEditing: Boolean
        get() = owners.isNotEmpty()

    fun acquire(owner: Any) {
        owners[owner] = Unit
    }

    fun release(owner: Any) {
        owners.remove(owner)
    }
}
