/*
 * Accumulates mutable counts of skipped resources and adjusted attachments or settings;
 * hasWarnings turns true once any count or the settings set is nonzero.
 */
package com.pridavio.monaura.core.domain

data class BackupReport(
    var skippedImages: Int = 0,
    var skippedSounds: Int = 0,
    var adjustedAttachments: Int = 0,
    val adjustedSettings: MutableSet<String> = mutableSetOf(),
) {
    val hasWarnings: Boolean
        get() = skippedImages > 0 || skippedSounds > 0 ||
            adjustedAttachments > 0 || adjustedSettings.isNotEmpty()

    fun skipResource(role: String) {
        // Only the exact role sound counts as a sound; every other role counts as a skipped image.
        if (role == "sound") {
            skippedSounds++
        } else {
            skippedImages++
        }
    }
}
