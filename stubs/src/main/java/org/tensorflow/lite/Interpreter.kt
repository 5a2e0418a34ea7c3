// Stand-in for TensorFlow Lite's Interpreter (only what MagicTouchSegmentation calls): scores as foreground each pixel whose colour differs from the picture's border colour.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.sqrt

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {
    class Options {
        fun setNumThreads(threads: Int): Options = this
    }

    /** Input: side×side pixels of four floats (red, green, blue, click); output: side×side floats. */
    fun run(input: Any, output: Any) {
        val pixels = (input as ByteBuffer).asFloatBuffer()
        val count = pixels.remaining() / 4
        val side = sqrt(count.toDouble()).toInt()
        fun channel(index: Int, c: Int) = pixels.get(index * 4 + c)
        val border = (0 until side).flatMap { listOf(it, (side - 1) * side + it, it * side, it * side + side - 1) }
        val background = FloatArray(3) { c -> border.map { channel(it, c) }.average().toFloat() }
        val scores = FloatArray(count) { index ->
            val distance = (0 until 3).maxOf { c -> abs(channel(index, c) - background[c]) }
            if (distance > 0.12f) 1f else 0f
        }
        (output as ByteBuffer).asFloatBuffer().put(scores)
    }

    override fun close() = Unit
}
