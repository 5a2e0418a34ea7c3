/*
 * Forwards each note text unchanged to the view model's onNoteChanged.
 */
package com.pridavio.monaura.feature.transaction

private class NoteChangedHandler(
    private val receiver: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.onNoteChanged(value)
    }
}
