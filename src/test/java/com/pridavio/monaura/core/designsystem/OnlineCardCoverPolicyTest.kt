package com.pridavio.monaura.core.designsystem

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.FileServer

/** The online cover and icon library hands the app only its own originals, read from the library's host. */
class OnlineCardCoverPolicyTest {
    private val cover = "/card-covers/blue/${"a".repeat(64)}/original.png"
    private val icon = "/category-icons/food/rice/${"b".repeat(64)}/icon.png"

    @Test
    fun originalsAreDownloadedAndEverythingElseIsRefusedUnread() = FileServer().use { host ->
        System.setProperty("monaura.covers.url", host.url)
        host.files[cover] = byteArrayOf(1, 2, 3)
        host.files[icon] = byteArrayOf(4, 5)
        fun download(url: String, catalog: OnlineCardCoverCatalog = OnlineCardCoverCatalog.ACCOUNT) =
            runCatching { runBlocking { OnlineCardCoverPolicy.download(url, catalog) } }

        assertArrayEquals(byteArrayOf(1, 2, 3), download("https://cards.monaura.app$cover").getOrThrow())
        assertArrayEquals(byteArrayOf(4, 5), download("https://cards.monaura.app$icon", OnlineCardCoverCatalog.CATEGORY_ICONS).getOrThrow())
        // Another scheme, host, port or catalog, a query on an icon, or a path outside the catalog: no request is made.
        for ((url, catalog) in listOf(
            "http://cards.monaura.app$cover" to OnlineCardCoverCatalog.ACCOUNT,
            "https://cards.monaura.app.example$cover" to OnlineCardCoverCatalog.ACCOUNT,
            "https://cards.monaura.app:8443$cover" to OnlineCardCoverCatalog.ACCOUNT,
            "https://cards.monaura.app$icon" to OnlineCardCoverCatalog.ACCOUNT,
            "https://cards.monaura.app$icon?v=2" to OnlineCardCoverCatalog.CATEGORY_ICONS,
            "https://cards.monaura.app/card-covers/blue/x/original.png" to OnlineCardCoverCatalog.ACCOUNT,
        )) assertTrue(url, download(url, catalog).isFailure)
        // A file the host does not have fails.
        val missing = "/card-covers/red/${"c".repeat(64)}/original.png"
        assertTrue(download("https://cards.monaura.app$missing").isFailure)
        assertEquals(listOf(cover, icon, missing), host.requests)
    }
}
