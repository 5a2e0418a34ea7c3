/*
 * A process-wide cache of built artwork keyed by currency, density and the identity of each
 * denomination's image file. Because the key includes each file's path and modification time,
 * replacing a custom image produces a new key and forces a rebuild. put keeps at most one entry
 * per currency. All map access is synchronized on the map itself.
 */
package com.pridavio.monaura.feature.transaction.banknote

import com.pridavio.monaura.core.domain.CustomCurrencyRepository

import java.io.File

internal object BanknoteStackArtworkStore {
    private val cache = mutableMapOf<String, BanknoteStackArtwork>()

    fun key(
        stack: BanknoteStackCurrency,
        repository: CustomCurrencyRepository,
        density: Float,
    ): String = buildString {
        // Produces a key of the form "<currency>:<density>:<path>@<modified>|…". Each denomination
        // without an existing file contributes "-".
        append(stack.currency)
        append(':')
        append(density)
        append(':')
        append(
            stack.denominations.joinToString("|") { denomination ->
                repository
                    .imagePath(denomination.source)
                    ?.let(::File)
                    ?.takeIf(File::isFile)
                    ?.let { "${it.path}@${it.lastModified()}" }
                    ?: "-"
            },
        )
    }

    fun cached(key: String): BanknoteStackArtwork? = synchronized(cache) { cache[key] }

    fun put(key: String, artwork: BanknoteStackArtwork) {
        synchronized(cache) {
            // Only one artwork set is kept per currency.
            cache.keys
                .filter { it.startsWith("${artwork.currency}:") }
                .forEach(cache::remove)
            cache[key] = artwork
        }
    }
}
