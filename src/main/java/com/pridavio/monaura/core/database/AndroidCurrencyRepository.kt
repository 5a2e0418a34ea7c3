/*
 * Keeps the user's base currency and per-currency exchange rates in private shared preferences,
 * and rebuilds a snapshot from them on every read. Each method that changes state first loads a
 * snapshot and checks against it. It then writes keys through a committed editor and returns a
 * fresh load, so callers receive the state as stored. Refreshing tries a fixed list of HTTP
 * providers in order and stores the first batch that is complete and recent, turning its
 * base-to-quote figures into the stored quote-to-base form. Changing the base rewrites every
 * stored rate relative to the new base.
 */
package com.pridavio.monaura.core.database

import android.content.Context
import com.pridavio.monaura.core.domain.CurrencyRate
import com.pridavio.monaura.core.domain.CurrencyRateSource
import com.pridavio.monaura.core.domain.CurrencyRefreshResult
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.MathContext
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Rates are stored in shared preferences as the base-currency value of one
 * unit of each currency; a missing or non-positive stored rate is treated as
 * unavailable.
 */
class AndroidCurrencyRepository(
    context: Context,
    private val clock: Clock = Clock.systemUTC(),
    private val locale: Locale = Locale.getDefault(),
) : CurrencyRepository {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * When the preferences hold no base or an unknown base name, this call also writes a base
     * currency, so the first read has a side effect.
     */
    override fun load(): CurrencySettingsSnapshot {
        val stored = preferences.getString(BASE_CURRENCY, null)
            ?.let { runCatching { CurrencyCode.valueOf(it) }.getOrNull() }
        val base = stored ?: initialBaseCurrency().also(::initialize)
        // Yields one entry per currency code, in enum order. The base entry is built with a rate
        // of one rather than read. For the other entries, an unparsable or non-positive rate, an
        // unknown source name or a zero timestamp each become null on their own.
        val rates = CurrencyCode.entries.map { currency ->
            if (currency == base) {
                CurrencyRate(currency, BigDecimal.ONE, CurrencyRateSource.BASE, null)
            } else {
                CurrencyRate(
                    currency = currency,
                    rateToBase = preferences.getString(rateKey(currency), null)
                        ?.toBigDecimalOrNull()
                        ?.takeIf { it.signum() == 1 },
                    source = preferences.getString(sourceKey(currency), null)
                        ?.let { value -> CurrencyRateSource.entries.firstOrNull { it.name == value } },
                    updatedAt = preferences.getLong(updatedKey(currency), 0L)
                        .takeIf { it > 0L }
                        ?.let(Instant::ofEpochMilli),
                )
            }
        }
        // Zero marks an absent value for both timestamps, since preferences cannot store a null
        // long.
        val lastApiUpdate = preferences.getLong(LAST_API_UPDATE, 0L).takeIf { it > 0L }
        return CurrencySettingsSnapshot(
            baseCurrency = base,
            rates = rates,
            lastApiUpdate = lastApiUpdate?.let(Instant::ofEpochMilli),
        )
    }

    /**
     * Stores a user-entered rate as MANUAL with the current clock time. The base check uses a
     * freshly loaded snapshot, so it reflects the stored state.
     */
    override fun setManualRate(currency: CurrencyCode, rateToBase: BigDecimal): CurrencySettingsSnapshot {
        val snapshot = load()
        require(currency != snapshot.baseCurrency) { "The base currency always has a rate of one" }
        require(rateToBase.signum() == 1) { "Exchange rate must be positive" }
        writeRate(currency, rateToBase, CurrencyRateSource.MANUAL, clock.instant())
        return load()
    }

    /**
     * Every rate is divided by the new base's old rate. For example, with base USD, EUR stored as
     * 1.1 and GBP as 1.3, switching to EUR gives GBP 1.3 / 1.1 ≈ 1.1818, USD 1 / 1.1 ≈ 0.9091 and
     * EUR exactly 1. All are stored as DERIVED except EUR, which is stored as BASE.
     */
    override fun setBaseCurrency(currency: CurrencyCode): CurrencySettingsSnapshot {
        val snapshot = load()
        if (currency == snapshot.baseCurrency) return snapshot
        // Without a known rate for the new base, no other rate can be converted, so the switch is
        // refused with IllegalArgumentException.
        val selectedRateToOldBase = requireNotNull(snapshot.rate(currency)) {
            "Set or refresh the exchange rate before changing the base currency"
        }
        val now = clock.instant()
        // The last API timestamp is dropped because the fetched rates were quoted against the old
        // base.
        val editor = preferences.edit()
            .putString(BASE_CURRENCY, currency.name)
            .remove(LAST_API_UPDATE)
        snapshot.rates.forEach { currentRate ->
            val convertedRate = when {
                currentRate.currency == currency -> BigDecimal.ONE
                else -> currentRate.rateToBase?.divide(selectedRateToOldBase, MathContext.DECIMAL128)
            }
            // A currency with no rate under the old base stays without one, and its old source and
            // timestamp keys are cleared as well.
            if (convertedRate == null) {
                editor.remove(rateKey(currentRate.currency))
                    .remove(sourceKey(currentRate.currency))
                    .remove(updatedKey(currentRate.currency))
            } else {
                editor.putString(rateKey(currentRate.currency), convertedRate.canonical())
                    .putString(
                        sourceKey(currentRate.currency),
                        if (currentRate.currency == currency) "BASE" else "DERIVED",
                    )
                    .putLong(updatedKey(currentRate.currency), now.toEpochMilli())
            }
        }
        // All key changes go through one editor, so the new base and the converted rates are
        // committed together and synchronously.
        editor.commit()
        return load()
    }

    /**
     * Network and preference work runs on the IO dispatcher. Providers are tried in list order,
     * and the first batch that passes validation is written and returned with that provider's
     * name.
     */
    override suspend fun refreshRates(): CurrencyRefreshResult = withContext(Dispatchers.IO) {
        val snapshot = load()
        val quotes = CurrencyCode.entries.filter { it != snapshot.baseCurrency }
        val failures = mutableListOf<Exception>()
        for (provider in providers) {
            try {
                val batch = provider.fetch(snapshot.baseCurrency, quotes)
                requireCompleteAndCurrent(batch, quotes)
                // Rereading the base catches a switch made while the request was in flight, which
                // would otherwise store rates quoted against the wrong base.
                check(load().baseCurrency == snapshot.baseCurrency) { "Base currency changed during refresh" }
                val now = clock.instant()
                val editor = preferences.edit()
                batch.rates.forEach { (currency, rateFromBase) ->
                    val rateToBase = BigDecimal.ONE.divide(rateFromBase, MathContext.DECIMAL128)
                    editor.putString(rateKey(currency), rateToBase.canonical())
                        .putString(sourceKey(currency), "API")
                        .putLong(updatedKey(currency), now.toEpochMilli())
                }
                editor.putLong(LAST_API_UPDATE, now.toEpochMilli()).commit()
                return@withContext CurrencyRefreshResult(load(), provider.name)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures += error
            }
        }
        // Only the last provider's error is attached as the cause; earlier errors are collected
        // but not surfaced.
        throw IllegalStateException(
            "No exchange-rate provider returned a complete, current batch",
            failures.lastOrNull(),
        )
    }

    /**
     * Seeds the base with a stored rate of one and a BASE source, without a timestamp.
     */
    private fun initialize(base: CurrencyCode) {
        preferences.edit()
            .putString(BASE_CURRENCY, base.name)
            .putString(rateKey(base), BigDecimal.ONE.canonical())
            .putString(sourceKey(base), "BASE")
            .commit()
    }

    /**
     * Uses the currency of the configured locale when it maps to a known code. A locale without a
     * country makes Currency.getInstance throw, and both that case and an unsupported code fall
     * back to USD.
     */
    private fun initialBaseCurrency(): CurrencyCode = runCatching {
        Currency.getInstance(locale).currencyCode
    }.getOrNull()?.let { code -> CurrencyCode.entries.firstOrNull { it.name == code } } ?: CurrencyCode.USD

    private fun writeRate(
        currency: CurrencyCode,
        rateToBase: BigDecimal,
        source: CurrencyRateSource,
        updatedAt: Instant,
    ) {
        preferences.edit()
            .putString(rateKey(currency), rateToBase.canonical())
            .putString(sourceKey(currency), source.name)
            .putLong(updatedKey(currency), updatedAt.toEpochMilli())
            .commit()
    }

    /**
     * Every check throws IllegalArgumentException, which refreshRates counts as a provider
     * failure.
     */
    private fun requireCompleteAndCurrent(batch: RateBatch, quotes: List<CurrencyCode>) {
        // This is an exact set comparison, so a missing quote or an extra currency both reject the
        // batch.
        require(batch.rates.keys == quotes.toSet()) { "Provider response is incomplete" }
        require(batch.rates.values.all { it.signum() == 1 }) { "Provider returned a non-positive rate" }
        val today = LocalDate.now(clock)
        // Accepts dates from seven days before today through tomorrow, in the clock's zone,
        // inclusive at both ends.
        require(!batch.date.isAfter(today.plusDays(1))) { "Provider response is dated in the future" }
        require(!batch.date.isBefore(today.minusDays(7))) { "Provider response is stale" }
    }

    /**
     * Performs a blocking GET and returns the body. Non-2xx statuses throw, and the connection is
     * disconnected in every case.
     */
    private fun request(url: String): String {
        // The setting monaura.rates.url sends every provider's request to another host instead,
        // e.g. a stand-in on this machine.
        val host = System.getProperty("monaura.rates.url")
        // Only the scheme and host prefix is swapped; the path and query are kept.
        val connection = URL(host?.let { url.replace(Regex("^https://[^/]+"), it) } ?: url)
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Monaura-Android")
            val status = connection.responseCode
            require(status in 200..299) { "HTTP $status" }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Produces a stable string without exponents: 1.2500 becomes "1.25", and 100, which stripping
     * turns into 1E+2, is written as "100".
     */
    private fun BigDecimal.canonical(): String = stripTrailingZeros().toPlainString()

    /**
     * The per-currency keys are built from the enum name, so renaming an enum constant orphans its
     * stored values.
     */
    private fun rateKey(currency: CurrencyCode): String = "rate_${currency.name}"
    private fun sourceKey(currency: CurrencyCode): String = "source_${currency.name}"
    private fun updatedKey(currency: CurrencyCode): String = "updated_${currency.name}"

    private interface Provider {
        val name: String
        fun fetch(base: CurrencyCode, quotes: List<CurrencyCode>): RateBatch
    }

    /**
     * Maps each quote to the amount of it that one base unit buys, as the provider sent it.
     */
    private data class RateBatch(
        val date: LocalDate,
        val rates: Map<CurrencyCode, BigDecimal>,
    )

    /**
     * An inner class, so it can use the enclosing request helper and clock. It expects a JSON
     * object holding a date and an object named after the lowercase base, keyed by lowercase quote
     * codes.
     */
    private inner class CurrencyApiProvider(
        override val name: String,
        private val baseUrl: String,
    ) : Provider {
        override fun fetch(base: CurrencyCode, quotes: List<CurrencyCode>): RateBatch {
            val baseKey = base.name.lowercase(Locale.ROOT)
            val root = Json.parseToJsonElement(request("$baseUrl/$baseKey.json")).jsonObject
            // A missing date falls back to today, which always passes the freshness check.
            val date = root["date"]?.jsonPrimitive?.content?.let(LocalDate::parse) ?: LocalDate.now(clock)
            val values = root[baseKey]?.jsonObject.orEmpty()
            // Quotes that are absent or non-numeric are dropped here, and the batch is then
            // rejected as incomplete.
            return RateBatch(
                date = date,
                rates = quotes.mapNotNull { quote ->
                    values[quote.name.lowercase(Locale.ROOT)]?.jsonPrimitive?.content
                        ?.toBigDecimalOrNull()
                        ?.let { quote to it }
                }.toMap(),
            )
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "monaura_currency_preferences"
        const val BASE_CURRENCY = "base_currency"
        const val LAST_API_UPDATE = "last_api_update"
    }

    /**
     * List order sets priority: the first entry is tried first, then the two instances that share
     * one response format.
     */
    private val providers = listOf<Provider>(
        object : Provider {
            override val name = "Frankfurter"
            // Expects a JSON array of rows, each holding a date, a quote and a rate.
            override fun fetch(base: CurrencyCode, quotes: List<CurrencyCode>): RateBatch {
                val rows = Json.parseToJsonElement(
                    request(
                        "https://api.frankfurter.dev/v2/rates?base=${base.name}&quotes=${quotes.joinToString(",") { it.name }}",
                    ),
                ).jsonArray
                // The batch date comes from the first row only. An empty array yields today and an
                // empty map, which then fails the completeness check.
                val date = rows.firstOrNull()
                    ?.jsonObject
                    ?.get("date")
                    ?.jsonPrimitive
                    ?.content
                    ?.let(LocalDate::parse)
                    ?: LocalDate.now(clock)
                return RateBatch(
                    date = date,
                    rates = rows.mapNotNull { element ->
                        val row = element.jsonObject
                        // Rows with a code unknown to CurrencyCode or a non-numeric rate are
                        // skipped.
                        val quote = row["quote"]?.jsonPrimitive?.content
                            ?.let { code -> CurrencyCode.entries.firstOrNull { it.name == code } }
                        val rate = row["rate"]?.jsonPrimitive?.content?.toBigDecimalOrNull()
                        if (quote == null || rate == null) null else quote to rate
                    }.toMap(),
                )
            }
        },
        CurrencyApiProvider(
            "Currency API (jsDelivr)",
            "https://cdn.jsdelivr.net/npm/@fawazahmed0/currency-api@latest/v1/currencies",
        ),
        CurrencyApiProvider(
            "Currency API (Cloudflare)",
            "https://latest.currency-api.pages.dev/v1/currencies",
        ),
    )
}
