/*
 * Tracks draft file paths under one lock. restore adds paths that have no owner, claim hands paths
 * to an owner, and paths() returns every path that is still held.
 */
package com.pridavio.monaura.core.designsystem

object DraftMediaProtection {
    private val restored = mutableSetOf<String>()
    private val owners = mutableMapOf<Any, Set<String>>()

    @Synchronized
    fun restore(paths: Collection<String>) {
        restored += paths
    }

    @Synchronized
    fun claim(owner: Any, paths: Set<String>) {
        // A claim replaces the owner's whole set, and an empty set drops the owner.
        if (paths.isEmpty()) owners.remove(owner) else owners[owner] = paths.toSet()
        restored -= paths
    }

    @Synchronized
    fun release(owner: Any) { owners.remove(owner) }

    @Synchronized
    fun paths(): Set<String> = restored + owners.values.flatten()
}
