/*
 * Wraps the load function in a suspend callable that passes on the app and five states:
 * categories, accounts, rules, the loaded flag and failure.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.MutableState
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.TransactionAccountOption

internal class LoadRulesAction(
    private val app: MonauraApplication,
    private val categories: MutableState<List<ManagedCategory>>,
    private val accounts: MutableState<List<TransactionAccountOption>>,
    private val rules: MutableState<List<ScreenshotRule>>,
    private val loaded: MutableState<Boolean>,
    private val failure: MutableState<ScreenshotFailure?>,
) {
    /**
     * Because this is suspend, it must be called from a coroutine, and it passes each state to
     * load under the same name.
     */
    suspend operator fun invoke() {
        load(
            app = app,
            categories = categories,
            accounts = accounts,
            rules = rules,
            loaded = loaded,
            failure = failure
        )
    }
}
