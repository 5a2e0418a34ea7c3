/*
 * Holds an optional draft Bundle for Compose state saving; its Saver writes an empty Bundle when
 * none is held, and restores an empty Bundle as null.
 */
package com.pridavio.monaura.feature.transaction

import android.os.Bundle
import androidx.compose.runtime.saveable.Saver

class TransactionDraftCheckpoint(
    var bundle: Bundle? = null,
) {
    companion object {
        val Saver: Saver<TransactionDraftCheckpoint, Bundle> = Saver(
            save = { it.bundle ?: Bundle() },
            restore = { restored ->
                TransactionDraftCheckpoint(bundle = restored.takeUnless(Bundle::isEmpty))
            },
        )
    }
}
