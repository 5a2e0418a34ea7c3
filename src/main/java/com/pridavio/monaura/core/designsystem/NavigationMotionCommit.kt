package com.pridavio.monaura.core.designsystem

class NavigationMotionCommit {
    private var deadline: Long? = null
    /**
     * The window lasts 150 units on the caller's clock and replaces any earlier deadline.
     */
    fun predictiveCompleted(now: Long) { deadline = now + 150 }
    fun clear() { deadline = null }

    /** Clears any pending deadline and returns whether [now] is still within it. */
    fun consume(now: Long): Boolean {
        val active = deadline ?: return false
        deadline = null
        // Single use: the deadline is cleared even when expired. The deadline instant itself
        // counts as within.
        return now <= active
    }
}
