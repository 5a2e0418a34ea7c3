/*
 * Adapts ReminderViewModel.refresh to a no-argument function value; invoke casts the held receiver
 * and calls refresh, returning no useful result.
 */
package com.pridavio.monaura.feature.settings

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class ReminderRoutePageRefreshReference(receiver: Any) : FunctionReferenceImpl(0, receiver, ReminderViewModel::class.java, "refresh", "refresh()V", 0), Function0<Any?> {
    override operator fun invoke() {
        (this.receiver as ReminderViewModel).refresh()
    }
}
