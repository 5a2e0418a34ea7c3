/*
 * Contract for storing reminder settings and managing sounds. load and save both return a
 * snapshot.
 */
package com.pridavio.monaura.core.domain

import java.io.IOException

interface ReminderRepository {
    suspend fun load(): ReminderSnapshot
    suspend fun save(settings: ReminderSettings): ReminderSnapshot

    /** Plays the given sound; [stopPreview] stops it. */
    @Throws(IOException::class)
    fun preview(soundId: String)

    fun stopPreview()

    /**
     * Returns the sound record created from the given uri.
     */
    suspend fun importSound(uri: String): ReminderSound
    suspend fun renameSound(id: String, name: String)
    suspend fun deleteSound(id: String)
}
