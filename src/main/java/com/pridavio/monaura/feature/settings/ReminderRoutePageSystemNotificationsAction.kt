package com.pridavio.monaura.feature.settings

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Holds the Context and passes it to systemNotifications on every invocation.
 */
private class ReminderRoutePageSystemNotificationsAction(private val context: Context) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "systemNotifications", "ReminderRoute\$systemNotifications(Landroid/content/Context;)V", 0), Function0<Any?> {
    override fun invoke() {
        systemNotifications(this.context)
    }
}
