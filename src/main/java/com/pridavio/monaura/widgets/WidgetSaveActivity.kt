/*
 * Runs a widget's save request, keyed by the token extra, in the background while a keypad pop is
 * shown, then closes. When app lock is on, or the save fails with "authentication_required", the
 * token goes to the main activity instead, so the unlock comes before the save.
 */
package com.pridavio.monaura.widgets

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class WidgetSaveActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as MonauraApplication
        // finish() returns Unit, so this also ends onCreate when no token was sent.
        val token = intent.getStringExtra("token") ?: return finish()
        if (application.personalizationRepository.load().appLockEnabled) {
            unlock(application, token)
            return
        }
        setContent { WidgetPop(WidgetKind.KEYPAD, WidgetModel(kind = WidgetKind.KEYPAD)) }
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { application.widgets.save(token) }
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e.message == "authentication_required") unlock(application, token)
                else {
                    Toast.makeText(this@WidgetSaveActivity, WidgetWords(this@WidgetSaveActivity).text("failed"), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    // Leaves the pending save to the main activity, which asks for the unlock first.
    private fun unlock(application: MonauraApplication, token: String) {
        application.widgets.pendingSave.value = token
        // CLEAR_TOP with SINGLE_TOP reuses a running main activity instead of stacking a new one
        // on top.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
