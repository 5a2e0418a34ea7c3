/*
 * Wraps a ReminderViewModel as a no-argument function value whose invoke calls dismissError on it;
 * a receiver of any other type fails at the cast.
 */
package com.pridavio.monaura.feature.settings

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class ReminderRoute14DismissErrorReference(receiver: Any) : FunctionReferenceImpl(0, receiver, ReminderViewModel::class.java, "dismissError", "dismissError()V", 0), Function0<Any?> {
    override operator fun invoke() {
        (this.receiver as ReminderViewModel).dismissError()
    }
}
