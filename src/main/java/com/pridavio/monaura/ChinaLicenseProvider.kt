package com.pridavio.monaura

import android.app.Activity

import com.pridavio.monaura.core.domain.ProCodeError
import com.pridavio.monaura.core.domain.ProCodePhase
import com.pridavio.monaura.core.domain.ProCodeRedemption
import com.pridavio.monaura.core.domain.ProMembership
import com.pridavio.monaura.core.domain.ProPlan
import com.pridavio.monaura.core.domain.ProPurchaseMessage
import com.pridavio.monaura.core.domain.ProPurchaseState
import com.pridavio.monaura.core.domain.ProSalesChannel
import com.pridavio.monaura.license.InstallCredentials
import com.pridavio.monaura.license.InstallIdentity
import com.pridavio.monaura.license.LicenseApi
import com.pridavio.monaura.license.LicenseCode
import com.pridavio.monaura.license.LicenseStore
import com.pridavio.monaura.license.LicenseVerifier
import com.pridavio.monaura.license.RedeemResponse
import com.pridavio.monaura.license.StatusResponse

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Licensing by one-use activation codes for the China channel. No store payment
 * is involved; entitlement is a signed token saved locally, verified offline and
 * revalidated with the server.
 *
 * Operations are serialized by [mutex]; store and credential access runs on [io].
 */
class ChinaLicenseProvider(
    private val api: LicenseApi?,
    private val verifier: LicenseVerifier,
    private val credentials: InstallCredentials,
    private val store: LicenseStore,
    private val openGuide: (Activity) -> Boolean,
    /** Time source for the revalidation intervals. */
    private val clock: () -> Long = System::currentTimeMillis,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : PurchaseProvider {
    private var loaded = false
    /**
     * Normalized code and the server version that a move must confirm.
     */
    private var pendingMove: Pair<String, Long>? = null
    /**
     * Incremented on dismiss; every attempt compares its captured value against it.
     */
    private var session = 0

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val mutex = Mutex()

    // Only accessed from inside the mutex, so it needs no lock of its own.
    private var token: String? = null

    private val mutableState = MutableStateFlow(
        ProPurchaseState(
            plans = setOf(ProPlan.LIFETIME),
            channel = ProSalesChannel.CHINA_CODE,
            supportsRedemption = true,
            prices = mapOf(ProPlan.LIFETIME to localPrice()),
            checkingMembership = false,
            membershipUnavailable = api == null,
        ),
    )
    override val state: StateFlow<ProPurchaseState> = mutableState.asStateFlow()

    init {
        // Load the saved token without contacting the server.
        scope.launch { mutex.withLock { load() } }
    }

    private suspend fun load() {
        // Every operation calls load() under the mutex, so only the first reads the store.
        if (loaded) return
        val (saved, notice) = withContext(io) {
            val validSaved = runCatching {
                // A token that fails verification, or a read that throws, loads as no membership;
                // the stored token is left in place.
                store.readToken()?.takeIf { verifier.verify(it, digest()) != null }
            }.getOrNull()
            // Stored by enum name; unknown values are ignored.
            val saved = store.notice?.let { name ->
                ProPurchaseMessage.entries.find { it.name == name }
            }
            validSaved to saved
        }
        // This is the verified token from the pair, not the notice.
        token = saved
        loaded = true
        mutableState.update {
            it.copy(
                membership = if (saved != null) lifetime else null,
                loadingProducts = false,
                // Keep a message already shown; otherwise restore the saved notice.
                message = it.message ?: notice,
            )
        }
    }

    // Offline: the saved token is checked against the digest of this install's
    // credential, not by asking the server.
    private fun digest() = InstallIdentity.digest(credentials.credential())

    override fun refresh(loadProducts: Boolean) {
        scope.launch {
            mutex.withLock {
                load()
                if (loadProducts) {
                    mutableState.update {
                        it.copy(
                            prices = mapOf(ProPlan.LIFETIME to localPrice()),
                        )
                    }
                }
                val now = clock()
                val interval = if (loadProducts) PAGE_CHECK_INTERVAL else BACKGROUND_CHECK_INTERVAL
                // No token means no server check. The page uses the 5 minute interval and
                // background refreshes the 6 hour one.
                val due = token != null &&
                    now - store.lastCheckedAt >= interval &&
                    now - lastAttemptAt >= RETRY_INTERVAL
                if (due) check()
            }
        }
    }

    /**
     * Unlike refresh(), this checks regardless of the intervals.
     */
    override fun restore() {
        scope.launch {
            mutex.withLock {
                load()
                if (token != null) check()
            }
        }
    }

    /**
     * Halved so that now - lastAttemptAt cannot overflow: the first check is never held back by
     * RETRY_INTERVAL, where Long.MIN_VALUE itself would wrap to a negative gap.
     */
    private var lastAttemptAt = Long.MIN_VALUE / 2

    private suspend fun check() {
        val current = token ?: return
        val api = api ?: return
        lastAttemptAt = clock()
        val status = withContext(io) {
            // A credential that cannot be read is treated like a network failure: the token is
            // kept and nothing is recorded.
            val credential = runCatching { credentials.credential() }.getOrNull()
            credential?.let { api.status(current, it) } ?: StatusResponse.NETWORK_FAILURE
        }
        when (status) {
            // Keep the saved token and only record the check time.
            StatusResponse.ACTIVE, StatusResponse.INDETERMINATE -> withContext(io) {
                store.lastCheckedAt = clock()
            }
            // A failed call leaves lastCheckedAt alone, so the check stays due. lastAttemptAt, set
            // before the call, spaces retries at least RETRY_INTERVAL apart.
            StatusResponse.NETWORK_FAILURE -> return
            StatusResponse.MIGRATED, StatusResponse.REFUNDED, StatusResponse.REVOKED -> {
                val reason = when (status) {
                    StatusResponse.MIGRATED -> ProPurchaseMessage.LICENSE_MIGRATED
                    StatusResponse.REFUNDED -> ProPurchaseMessage.LICENSE_REFUNDED
                    else -> ProPurchaseMessage.LICENSE_REVOKED
                }
                // Persist first so a restart also drops the token and restores the notice through
                // load().
                withContext(io) {
                    store.clearToken()
                    store.notice = reason.name
                    store.lastCheckedAt = clock()
                }
                // With no token, refresh() and restore() stop checking.
                token = null
                mutableState.update {
                    it.copy(membership = null, message = reason)
                }
            }
        }
    }

    override fun purchase(activity: Activity, plan: ProPlan) {
        // Without an API, codes cannot be redeemed, so no guide is opened.
        if (api == null) return
        // Checked on the activity lifecycle, not under the mutex.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!openGuide(activity)) {
            mutableState.update { it.copy(message = ProPurchaseMessage.FAILED) }
        }
    }

    // Nothing to manage or redeem through a store for this channel.
    override fun manage(activity: Activity) = Unit
    override fun redeem(activity: Activity) = Unit

    override fun clearMessage() {
        mutableState.update { it.copy(message = null) }
        // Also forget the persisted notice so it is not restored on the next load.
        scope.launch(io) { store.notice = null }
    }

    override fun submitCode(code: String) {
        // Ignore taps while a submission is in flight.
        if (state.value.codeRedemption.phase == ProCodePhase.SUBMITTING) return

        // A malformed code never reaches the network.
        val normalized = LicenseCode.normalize(code) ?: run {
            // Passing the current session means these errors always show.
            codeFailed(ProCodeError.FORMAT, session)
            return
        }
        if (api == null) {
            codeFailed(ProCodeError.NOT_CONFIGURED, session)
            return
        }
        start(normalized, confirmVersion = null)
    }

    override fun confirmCodeMove() {
        val pending = pendingMove ?: return
        // Only MoveRequired creates pendingMove, but keep that invariant local too.
        if (state.value.codeRedemption.phase != ProCodePhase.CONFIRM_MOVE) return
        start(pending.first, pending.second)
    }

    override fun dismissCodeRedemption() {
        // Responses to the dismissed attempt are ignored once the session moves on.
        session++
        pendingMove = null
        mutableState.update { it.copy(codeRedemption = ProCodeRedemption()) }
    }

    private fun start(code: String, confirmVersion: Long?) {
        // Captured before launching; a later dismiss makes this attempt stale.
        val attempt = session
        // Set synchronously, so the SUBMITTING guard in submitCode blocks a second tap before the
        // coroutine runs.
        mutableState.update { it.copy(codeRedemption = ProCodeRedemption(ProCodePhase.SUBMITTING)) }
        scope.launch {
            mutex.withLock {
                load()
                redeem(code, confirmVersion, attempt)
            }
        }
    }

    private suspend fun redeem(code: String, confirmVersion: Long?, attempt: Int) {
        val api = checkNotNull(api) // submitCode() already checked it
        val credential = withContext(io) {
            runCatching { credentials.credential() }.getOrNull()
        } ?: run {
            codeFailed(ProCodeError.SAVE_FAILED, attempt)
            return
        }
        when (val response = withContext(io) { api.redeem(code, credential, confirmVersion) }) {
            is RedeemResponse.Active -> {
                // The token must verify against the same credential just sent, so a token for
                // another install is never saved.
                if (verifier.verify(response.token, InstallIdentity.digest(credential)) == null) {
                    codeFailed(ProCodeError.SERVICE, attempt)
                    return
                }
                // Any write failure counts as SAVE_FAILED, and the token is then not kept in
                // memory either.
                val saved = withContext(io) {
                    runCatching {
                        store.writeToken(response.token)
                        store.lastCheckedAt = clock()
                        store.notice = null
                    }.isSuccess
                }
                if (!saved) {
                    codeFailed(ProCodeError.SAVE_FAILED, attempt)
                    return
                }
                token = response.token
                pendingMove = null
                mutableState.update {
                    it.copy(
                        membership = lifetime,
                        message = ProPurchaseMessage.CODE_REDEEMED,
                        codeRedemption = if (attempt == session) {
                            ProCodeRedemption(ProCodePhase.REDEEMED)
                        } else {
                            ProCodeRedemption()
                        },
                    )
                }
            }
            is RedeemResponse.MoveRequired -> {
                // The result must not appear in a newer attempt after dismiss/resubmit
                // advanced the session.
                if (attempt != session) return
                pendingMove = code to response.version
                // A move required again after confirming means the version changed meanwhile.
                mutableState.update {
                    it.copy(codeRedemption = ProCodeRedemption(
                        ProCodePhase.CONFIRM_MOVE,
                        confirmVersion?.let { ProCodeError.MOVE_CHANGED },
                    ))
                }
            }
            is RedeemResponse.Rejected -> codeFailed(
                when (response) {
                    RedeemResponse.Rejected.INVALID -> ProCodeError.INVALID
                    RedeemResponse.Rejected.REPLACED -> ProCodeError.REPLACED
                    RedeemResponse.Rejected.REFUNDED -> ProCodeError.REFUNDED
                    RedeemResponse.Rejected.REVOKED -> ProCodeError.REVOKED
                    RedeemResponse.Rejected.RATE_LIMITED -> ProCodeError.RATE_LIMITED
                },
                attempt,
            )
            RedeemResponse.NetworkFailure -> codeFailed(ProCodeError.NETWORK, attempt)
            RedeemResponse.ServiceFailure -> codeFailed(ProCodeError.SERVICE, attempt)
        }
    }

    private fun codeFailed(error: ProCodeError, attempt: Int) {
        // Only the current attempt reports errors; nothing here is persisted.
        if (attempt != session) return
        // A failure drops any pending move, so confirmCodeMove() then does nothing.
        pendingMove = null
        mutableState.update {
            it.copy(codeRedemption = ProCodeRedemption(ProCodePhase.IDLE, error))
        }
    }

    private companion object {
        /**
         * 5 × 60,000 ms = 300,000 ms (5 minutes); the next line is 21,600,000 ms (6 hours).
         */
        const val PAGE_CHECK_INTERVAL = 5 * 60_000L
        const val BACKGROUND_CHECK_INTERVAL = 6 * 60 * 60_000L
        const val RETRY_INTERVAL = PAGE_CHECK_INTERVAL

        val lifetime = ProMembership(ProPlan.LIFETIME, autoRenewing = false)

        /** List price in CNY, formatted for the current locale. */
        fun localPrice(): String = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
            // Formats 8 as whole yuan with no fraction digits, in the symbol style of the current
            // locale.
            currency = Currency.getInstance("CNY")
            maximumFractionDigits = 0
        }.format(8L)
    }
}
