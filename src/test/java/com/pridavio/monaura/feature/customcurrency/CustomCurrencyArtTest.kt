/*
 * Checks two parts of custom money images away from the screens: cutting the subject out of a
 * picture, and the repository that stores the images. The cut-out test binds a real
 * SubjectSegmentationService into Robolectric so that `createCurrencySubjectProcessor` talks to
 * it. It then runs the request on another thread while the test thread turns the main looper,
 * because the reply arrives there. The repository test shows that saving needs Pro, and that
 * deleting and resetting clear both the stored paths and the usage counts.
 */
package com.pridavio.monaura.feature.customcurrency

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.SubjectSegmentationService
import com.pridavio.monaura.core.database.AndroidCustomCurrencyRepository
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.createCurrencySubjectProcessor
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * Native graphics mode makes bitmap drawing, encoding and decoding produce real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomCurrencyArtTest {
    private val app: MonauraApplication = ApplicationProvider.getApplicationContext()

    /** A 200×120 white picture with a red 60×40 rectangle whose top-left corner is at (70, 40). */
    private fun picture(): ByteArray {
        val bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawRect(70f, 40f, 130f, 80f, Paint().apply { color = Color.RED })
        }
        // The PNG bytes are what both the processor and the repository take as input.
        return encodeCurrencyPng(bitmap)
    }

    @Test
    fun cutOutOfAShapeOnPlainBackgroundGivesTrimmedPng() {
        val intent = Intent(app, SubjectSegmentationService::class.java)
        // The created service's binder is registered for the intent, so any bindService call with
        // that intent connects to this instance.
        val service = Robolectric.buildService(SubjectSegmentationService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, SubjectSegmentationService::class.java), service.onBind(intent),
        )
        val processor = createCurrencySubjectProcessor(app)
        assertEquals(CurrencySubjectAvailability.READY, runBlocking { processor.availability() })
        // The reply comes back on the main looper, so the call runs elsewhere while the looper turns.
        val result = CompletableFuture.supplyAsync { runBlocking { processor.isolate(picture()) } }
        // Without idling the main looper the reply would never be delivered and the future would
        // never complete. The short sleep keeps the loop from spinning.
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val png = result.get()
        val cut = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Prints every fifth pixel along the middle row, as a trace for diagnosing a failed crop.
        println("cut-out ${cut.width}x${cut.height} " + (0 until cut.width step 5).map { Integer.toHexString(cut.getPixel(it, cut.height / 2)) })
        // The red rectangle is 60×40. Allowing ±5 on each side accepts a crop with a small margin
        // while rejecting the untrimmed 200×120 picture.
        assertTrue(cut.width in 55..65 && cut.height in 35..45)
        // The cut-out's centre must still be the rectangle's red.
        assertEquals(Color.RED, cut.getPixel(cut.width / 2, cut.height / 2))
    }

    @Test
    fun savingNeedsProAndRestoreAndResetRemoveArt() {
        // The first and last entries of the USD catalog give two distinct denominations to work
        // with.
        val note = CurrencyDenominationCatalog.forCurrency(CurrencyCode.USD).first()
        val coin = CurrencyDenominationCatalog.forCurrency(CurrencyCode.USD).last()
        try {
            // A repository whose Pro check fails must throw ProRequired. If the save returns
            // instead, the AssertionError fails the test, because the catch only takes
            // ProRequired.
            runBlocking { AndroidCustomCurrencyRepository(app, ProAccess { false }).saveImage(note, picture(), false) }
            throw AssertionError("saved without Pro")
        } catch (expected: ProRequired) {
        }
        val repository = AndroidCustomCurrencyRepository(app, ProAccess { true })
        assertTrue(runBlocking { repository.saveImage(note, picture(), false) })
        assertTrue(runBlocking { repository.saveImage(coin, picture(), true) })
        assertNotNull(repository.imagePath(note))
        // Customized ids are counted per currency, so both USD denominations appear here.
        assertEquals(setOf(note.id, coin.id), repository.customizedIds(CurrencyCode.USD))
        assertEquals(2, repository.storageUsage().imageCount)
        assertTrue(runBlocking { repository.deleteImage(note) })
        // Deleting one image clears its path but leaves the other denomination's image in place.
        assertNull(repository.imagePath(note))
        assertEquals(setOf(coin.id), repository.customizedIds(CurrencyCode.USD))
        // Reset clears everything: the image count drops to zero and the coin is no longer
        // customized.
        assertTrue(runBlocking { repository.resetAll() })
        assertEquals(0, repository.storageUsage().imageCount)
        assertFalse(coin.id in repository.customizedIds(CurrencyCode.USD))
    }
}
