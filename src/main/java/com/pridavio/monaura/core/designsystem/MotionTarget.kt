package com.pridavio.monaura.core.designsystem

/**
 * Mutable holder whose value and skip flag are reassigned in place. skip starts false.
 */
private class MotionTarget<T>(
    var value: T,
    var skip: Boolean = false,
)
