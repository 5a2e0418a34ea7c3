/*
 * Launches the app once under Robolectric's native graphics and saves a PNG of the window plus a
 * text dump of the screen's semantics. The intent is built from a system property, resolved
 * against the manifest, made explicit and then launched through ActivityScenario. The compose rule
 * waits for idle before the picture and the text are taken. The local servers open when the class
 * is constructed and close after the test.
 */
package com.pridavio.monaura

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStandIn
import stubs.LocalServers

/**
 * The start command (README), not a test: starts the app as Android does — MonauraApplication, then
 * MainActivity by its launcher intent, or by the intent URI in -Dstart.uri — with the stand-ins of
 * its servers on 127.0.0.1, and writes what a person can check: app/target/start/screen.png and the
 * screen's visible text in screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs at construction, so the servers and AndroidKeyStoreStandIn.install() are in place
     * before the test launches the app.
     */
    private val servers = LocalServers().also { AndroidKeyStoreStandIn.install() }

    @After
    fun stop() = servers.close()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val uri = System.getProperty("start.uri").orEmpty()
        // No property gives the launcher intent; a value containing :// becomes a VIEW intent with
        // that value as data; any other value is taken as an action name.
        val intent = if (uri.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(if (uri.contains("://")) Intent.ACTION_VIEW else uri).apply {
                if (uri.contains("://")) data = Uri.parse(uri)
            }
        }.setPackage(context.packageName)
        // Resolution uses the manifest's filters, so a value that no activity in the package
        // handles fails here with a NullPointerException.
        val activity = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // The resolved component is written into the intent, so ActivityScenario launches exactly
        // that activity.
        intent.setClassName(activity.packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The start.out property overrides the output folder; the default path is relative to the
        // working directory.
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { started ->
                val view = started.window.decorView
                // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode is
                // what makes draw put real pixels into it.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val lines = mutableListOf<String>()
            // Walks the semantics tree depth first, in tree order. It records each text as is and
            // each content description in brackets, so icons without text still show up.
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
                node.children.forEach(::collect)
            }
            collect(compose.onRoot().fetchSemanticsNode())
            // The postfix ends the file with a newline; a screen with no text writes a single
            // newline.
            File(out, "screen.txt").writeText(lines.joinToString("\n", postfix = "\n"))
            println("Started ${activity.name}; wrote ${out.absolutePath}/screen.png and screen.txt:\n" + lines.joinToString("\n"))
        }
    }
}
