// Stand-in for Play services' Task (only what ScreenshotOcr calls): an already finished result.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {
    /**
     * Runs the listener immediately; Play services instead posts it to the main thread.
     */
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        failure?.let(listener)
        return this
    }

    companion object {
        fun <T> of(block: () -> T): Task<T> = try {
            Task(block(), null)
        } catch (error: Exception) {
            Task(null, error)
        }
    }
}
