/*
 * A bound service that isolates a subject on a dedicated HandlerThread. A client sends a message
 * whose data carries an id. The handler reads <id>.in from the subject cache folder, passes its
 * bytes to MagicTouchSegmentation.isolate and writes the result to <id>.png beside it. It then
 * replies DONE or FAILED to message.replyTo. Requests run one at a time, in arrival order, on the
 * worker looper.
 */
package com.pridavio.monaura

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import java.io.File

/** Runs Magic Touch subject isolation on a worker thread and replies to the sender over a Messenger. */
class SubjectSegmentationService : Service() {
    private val worker =
        HandlerThread("subject-isolation").apply {
            start()
        }

    private val messenger =
        Messenger(
            Handler(worker.looper) { message ->
                val replyTo = message.replyTo
                // Only ids of exactly 36 lowercase hex digits or hyphens are accepted, so no slash
                // or dot can reach the file names built below. Any other id fails without touching
                // the disk.
                val id = message.data?.getString(KEY_ID)?.takeIf { it.matches(Regex("[0-9a-f-]{36}")) }
                val ok =
                    id != null &&
                        runCatching {
                            val folder = subjectFolder(this)
                            File(folder, "$id.png").writeBytes(
                                MagicTouchSegmentation.isolate(
                                    this,
                                    File(folder, "$id.in").readBytes(),
                                ),
                            )
                        }.onFailure { error ->
                            Log.w("MonauraSubject", "Isolation failed: ${error.javaClass.simpleName}")
                        }.isSuccess
                // send throws if the client has gone away; swallowing that keeps the worker
                // serving later requests.
                runCatching {
                    replyTo?.send(Message.obtain(null, if (ok) DONE else FAILED))
                }
                true
            },
        )

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        // quitSafely lets messages that are already due finish before the looper stops.
        worker.quitSafely()
        super.onDestroy()
    }
}
