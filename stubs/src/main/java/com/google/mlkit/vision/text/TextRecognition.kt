// Stand-in for ML Kit text recognition (only what ScreenshotOcr calls): it reads back the lines a run registered for a bitmap's pixels, and nothing for any other bitmap.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

interface TextRecognizerOptionsInterface

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val registered = mutableMapOf<List<Int>, List<Pair<String, Rect>>>()

    /** Registers the lines (text and box in bitmap pixels) that reading this picture gives. */
    @Synchronized
    fun register(bitmap: Bitmap, lines: List<Pair<String, Rect>>) {
        registered[key(bitmap)] = lines
    }

    @Synchronized
    private fun linesOf(bitmap: Bitmap): List<Pair<String, Rect>> = registered[key(bitmap)].orEmpty()

    private fun key(bitmap: Bitmap): List<Int> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return listOf(bitmap.width, bitmap.height, pixels.contentHashCode())
    }

    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Task.of {
            val blocks = linesOf(image.bitmap).map { (value, box) ->
                // Each word gets the slice of the line box that its characters take.
                val elements = Regex("\\S+").findAll(value).map { word ->
                    val left = box.left + box.width() * word.range.first / value.length
                    val right = box.left + box.width() * (word.range.last + 1) / value.length
                    Text.Element(word.value, Rect(left, box.top, right, box.bottom))
                }.toList()
                Text.TextBlock(listOf(Text.Line(value, Rect(box), elements)))
            }
            Text(blocks.joinToString("\n") { it.lines.single().text }, blocks)
        }
    }
}
