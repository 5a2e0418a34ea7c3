/*
 * Supplies the device's current default time zone, reread on every call.
 */
package com.pridavio.monaura.feature.transaction

import java.time.ZoneId

internal object SystemZoneProvider : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
