/*
 * Mutable settings holding the last check attempt and the snoozed version's deadline.
 */
package com.pridavio.monaura.update

internal interface UpdatePreferences {
    var lastAttempt: Long
    var snoozedVersion: Int
    var snoozedUntil: Long
}
