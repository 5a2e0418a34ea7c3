package com.pridavio.monaura

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.license.FileLicenseStore
import com.pridavio.monaura.license.HttpLicenseApi
import com.pridavio.monaura.license.StatusResponse
import com.pridavio.monaura.license.licenseDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProLicenseTest {
    @get:Rule
    val run = AppRun()

    private fun waitForTag(tag: String) =
        run.compose.waitUntil(20_000) { run.compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openPaywallFromProCard() {
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        waitForTag("profile.pro")
        run.compose.onNodeWithTag("profile.pro").performClick()
        waitForTag("paywall.page")
    }

    private fun submitCode(code: String) {
        openPaywallFromProCard()
        run.compose.onNodeWithTag("paywall.code.buy").performScrollTo().performClick()
        waitForTag("paywall.code.input")
        run.compose.onNodeWithTag("paywall.code.input").performTextInput(code)
        run.compose.onNodeWithTag("paywall.code.submit").performClick()
    }

    @Test
    fun paywallOpensFromTagLimit() {
        runBlocking { repeat(3) { run.app.tagRepository.create(TagDraft("Tag $it", "#336699")) } }
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        waitForTag("profile.pro")
        run.compose.onNodeWithContentDescription("Settings").performClick()
        run.compose.onNodeWithText("Tags", useUnmergedTree = true).performScrollTo().performClick()
        run.compose.waitUntil(20_000) { run.compose.onAllNodesWithText("Tag 2").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("New tag", useUnmergedTree = true).performClick()
        waitForTag("paywall.page")
        run.compose.onNodeWithText("Monaura Pro").assertExists()
    }

    @Test
    fun malformedCodeIsRefusedWithoutRequest() {
        submitCode("abc")
        run.compose.onNodeWithText("This code doesn't look right. Check it and try again.").assertExists()
        assertTrue(run.servers.license.requests.isEmpty())
    }

    @Test
    fun wellFormedCodeReachesServerAndItsRefusalShows() {
        submitCode("MPRO-ABCD-EFGH-2345")
        run.compose.waitUntil(20_000) {
            run.compose.onAllNodesWithText("This code isn't valid.").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(1, run.servers.license.requests.size)
        assertTrue(run.servers.license.requests[0].startsWith("POST /v1/redeem {\"code\":\"MPROABCDEFGH2345\""))
        assertNull(run.app.purchases.state.value.membership)
    }

    @Test
    fun statusCheckKeepsProOff() {
        // The stand-in answers a status check with a refusal.
        val api = HttpLicenseApi(run.servers.license.url)
        assertEquals(StatusResponse.REVOKED, api.status("token", "credential"))
        // A saved token that fails the signature check loads as no membership, and no check is sent for it.
        FileLicenseStore(run.app.licenseDirectory()).writeToken("eyJwYWNrYWdlIjoiY29tLnByaWRhdmlvLm1vbmF1cmEuY24ifQ.AAAA")
        openPaywallFromProCard()
        run.app.purchases.restore()
        run.compose.waitForIdle()
        assertNull(run.app.purchases.state.value.membership)
        assertEquals(1, run.servers.license.requests.size)
    }

    @Test
    fun buyOpensPurchaseContact() {
        openPaywallFromProCard()
        run.compose.onNodeWithTag("paywall.purchase").performClick()
        val intent = shadowOf(run.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.xingin.xhs", intent.`package`)
    }
}
