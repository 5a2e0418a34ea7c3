/*
 * Forwards widget broadcasts to the widgets runtime held by MonauraApplication. Update and
 * option-change callbacks start the runtime and request a refresh, and deletions pass on the
 * removed ids. A custom action broadcast goes to the runtime's action with its key and token. Any
 * other broadcast goes through the platform dispatch and then an asynchronous update, and both
 * async paths fall back to a refresh on failure.
 */
package com.pridavio.monaura.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.launch

/**
 * Base receiver for all widgets; reads the widget runtime from [MonauraApplication].
 */

abstract class MonauraWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        (context.applicationContext as MonauraApplication).widgets.run {
            start()
            requestRefresh()
        }
    }

    // Options changes (such as a resize) re-render the widget.
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) {
        // Reuses the update path for the one changed id, and the options bundle itself is never
        // read.
        onUpdate(context, manager, intArrayOf(id))
    }

    override fun onDeleted(
        context: Context,
        ids: IntArray,
    ) {
        (context.applicationContext as MonauraApplication)
            .widgets
            .delete(ids)
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        if (intent.action == "com.pridavio.monaura.widgets.ACTION") {
            // A missing extra yields -1, and if the id has no widget info the provider is null, so
            // the comparison below returns early.
            val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            val manager = AppWidgetManager.getInstance(context)
            val receiver = manager.getAppWidgetInfo(widgetId)?.provider
            // Drops the action unless this concrete provider class owns the widget id, so each
            // provider acts only on its own widgets.
            if (receiver != ComponentName(context, javaClass)) return
            val key = intent.getStringExtra("key") ?: return
            // goAsync keeps the broadcast alive until finish() runs in the coroutine's finally
            // block, whether the work succeeds or throws.
            val pending = goAsync()
            val container = (context.applicationContext as MonauraApplication).widgets
            container.scope.launch {
                try {
                    container.action(widgetId, key, intent.getStringExtra("token"))
                } catch (_: Exception) {
                    container.requestRefresh()
                } finally {
                    pending.finish()
                }
            }
            return
        }
        // Lets AppWidgetProvider dispatch onUpdate, onDeleted and the other callbacks first. The
        // full update below still runs after every broadcast that is not an action.
        super.onReceive(context, intent)
        val pending = goAsync()
        val container = (context.applicationContext as MonauraApplication).widgets
        container.start()
        container.scope.launch {
            try {
                container.update()
            } catch (_: Exception) {
                container.requestRefresh()
            } finally {
                pending.finish()
            }
        }
    }
}
