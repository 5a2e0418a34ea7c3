/*
 * Runs subject isolation in a separately bound SubjectSegmentationService and hands the result
 * back as bytes. isolate writes the source to a file named by a random id in subjectFolder, then
 * run binds the service, sends it that id and waits for its reply, and isolate reads the matching
 * png. Both files are deleted whatever happens. If the service disconnects or its binding dies
 * before an answer arrives, the current version code is stored, and availability reports
 * UNAVAILABLE for as long as that version runs. A shared AtomicBoolean lets only one of reply,
 * bind failure, disconnect or cancellation unbind and settle the coroutine.
 */
package com.pridavio.monaura

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.pridavio.monaura.feature.customcurrency.CurrencySubjectAvailability
import com.pridavio.monaura.feature.customcurrency.CurrencySubjectProcessor
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class IsolatedCurrencySubjectProcessor(context: Context) : CurrencySubjectProcessor {
    /**
     * Only the application context is kept, so no caller Activity stays referenced by the bound
     * connection.
     */
    private val context = context.applicationContext
    private val preferences = this.context
        .getSharedPreferences("subject_isolation", Context.MODE_PRIVATE)
    /**
     * If the package lookup throws, the version falls back to 0.
     */
    private val appVersion = runCatching {
        this.context.packageManager
            .getPackageInfo(this.context.packageName, 0)
            .versionCode
            .toLong()
    }.getOrDefault(0L)

    /**
     * The default -1 means no crash is recorded; a crash stored at version 41 no longer blocks
     * once version 42 runs.
     */
    override suspend fun availability() =
        if (preferences.getLong(CRASHED_VERSION, -1L) == appVersion) {
            CurrencySubjectAvailability.UNAVAILABLE
        } else {
            CurrencySubjectAvailability.READY
        }

    override suspend fun isolate(source: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // A fresh UUID per call keeps concurrent calls from sharing input or output files.
        val id = UUID.randomUUID().toString()
        val folder = subjectFolder(context)
        val input = File(folder, "$id.in")
        val output = File(folder, "$id.png")
        try {
            input.writeBytes(source)
            // After 45 seconds run is cancelled, which unbinds through invokeOnCancellation and
            // throws, and the finally block still cleans up.
            withTimeout(45_000) { run(id) }
            // The service is expected to write the output under the same id before replying with
            // code 2.
            output.readBytes()
        } finally {
            input.delete()
            output.delete()
        }
    }

    private suspend fun run(id: String) = suspendCancellableCoroutine { continuation ->
        val done = AtomicBoolean()
        // lateinit breaks the cycle: the reply handler needs the connection, and the connection is
        // built after the handler.
        lateinit var connection: ServiceConnection
        val client = Messenger(
            Handler(Looper.getMainLooper()) {
                // Reply code 2 means the subject was isolated successfully
                finish(
                    done,
                    continuation,
                    connection,
                    if (it.what == 2) {
                        null
                    } else {
                        IllegalStateException("No foreground subject")
                    },
                )
                true
            },
        )
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                try {
                    // Request code 1 carries the id, and replyTo routes the answer to the
                    // main-looper handler above.
                    Messenger(service).send(
                        Message.obtain(null, 1).apply {
                            data = Bundle().apply { putString("id", id) }
                            replyTo = client
                        },
                    )
                } catch (throwable: Throwable) {
                    finish(done, continuation, connection, throwable)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) = died()
            override fun onBindingDied(name: ComponentName) = died()

            // The done check keeps a disconnect after completion or cancellation from marking this
            // version as crashed.
            private fun died() {
                if (!done.get()) {
                    preferences.edit()
                        .putLong(CRASHED_VERSION, appVersion)
                        .apply()
                    finish(
                        done,
                        continuation,
                        connection,
                        IllegalStateException("Subject isolation stopped"),
                    )
                }
            }
        }
        // A false return and a thrown exception both count as not bound.
        val bound = runCatching {
            context.bindService(
                Intent(context, SubjectSegmentationService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        }.getOrDefault(false)
        if (!bound) {
            finish(
                done,
                continuation,
                connection,
                IllegalStateException("Subject isolation unavailable"),
            )
        }
        // Cancellation, including the timeout, claims done and unbinds but does not resume, since
        // the coroutine is already cancelled.
        continuation.invokeOnCancellation {
            if (done.compareAndSet(false, true)) {
                runCatching { context.unbindService(connection) }
            }
        }
    }

    private fun finish(
        done: AtomicBoolean,
        continuation: CancellableContinuation<Unit>,
        connection: ServiceConnection,
        failure: Throwable?,
    ) {
        // Only the first caller passes compareAndSet, so the continuation is resumed at most once;
        // resuming it again would throw.
        if (done.compareAndSet(false, true)) {
            // Unbinding a connection that never bound throws IllegalArgumentException, which
            // runCatching absorbs.
            runCatching { context.unbindService(connection) }
            if (failure == null) continuation.resume(Unit) else continuation.resumeWithException(failure)
        }
    }

    private companion object {
        const val CRASHED_VERSION = "crashedVersion"
    }
}
