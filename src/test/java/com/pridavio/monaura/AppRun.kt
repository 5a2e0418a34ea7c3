package com.pridavio.monaura

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToLog
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreStandIn
import stubs.LocalServers

/**
 * Starts the app as a user meets it after onboarding: the server stand-ins on 127.0.0.1, then
 * MonauraApplication and MainActivity by its launcher intent (or [intent]). Use as a @get:Rule and
 * drive the screen through [compose].
 */
class AppRun(private val onboarded: Boolean = true) : TestRule {
    val compose = createEmptyComposeRule()
    lateinit var servers: LocalServers
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: MonauraApplication get() = ApplicationProvider.getApplicationContext()

    private val setup = object : ExternalResource() {
        override fun before() {
            servers = LocalServers()
            // FileProvider keeps each authority's roots in a static map, but every test has its own data directory.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            AndroidKeyStoreStandIn.install()
            if (onboarded) StartupExperienceStore(app).completeOnboarding()
        }

        override fun after() {
            if (::scenario.isInitialized) scenario.close()
            servers.close()
        }
    }

    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    /** Launches MainActivity with [intent], by default the launcher's. */
    fun start(intent: Intent = launcher()): ActivityScenario<MainActivity> {
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
        return scenario
    }

    /** Waits for [condition]; on a timeout prints the screen's semantics tree and names [what]. */
    fun waitUntil(what: String, timeoutMillis: Long = 5_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMillis, condition)
    } catch (e: Throwable) {
        ShadowLog.stream = System.out
        compose.onAllNodes(isRoot()).printToLog("TREE", maxDepth = 99)
        throw AssertionError("waiting for $what", e)
    }

    /** Opens settings from the Me tab once its settings button is there. */
    fun openSettings() {
        compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Settings")[0].performClick()
    }

    fun launcher(): Intent {
        val context = ApplicationProvider.getApplicationContext<Context>()
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
    }
}
