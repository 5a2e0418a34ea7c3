/*
 * Suspending contract returning a whole MainSnapshot; call it from a coroutine.
 */
package com.pridavio.monaura.core.domain

interface MainRepository {
    suspend fun loadSnapshot(): MainSnapshot
}
