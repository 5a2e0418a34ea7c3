package com.pridavio.monaura.core.designsystem

/**
 * Mutable holder whose value and skip flag are reassigned in place. skip starts false.
 */
internal class MotionTarget<T>(
    var value: T,
    var skip: Boolean = false,
)

/**
 * Holds the last value captured while the page was current.
 */
internal class RetainedMotionValue<T>(var value: T)
