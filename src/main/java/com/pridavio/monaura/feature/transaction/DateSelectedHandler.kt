/*
 * Turns the view model into an Instant callback that hands each date to onDateSelected.
 */
package com.pridavio.monaura.feature.transaction

import java.time.Instant

private class DateSelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (Instant) -> Unit {
    override fun invoke(value: Instant) {
        receiver.onDateSelected(value)
    }
}
