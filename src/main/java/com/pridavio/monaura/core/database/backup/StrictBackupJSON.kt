/*
 * Checks that backup bytes are strict UTF-8 and strict JSON. utf8 reports bad bytes instead of
 * replacing them, and validate walks the whole document once by recursing through value, throwing
 * IllegalArgumentException on duplicate keys, excess nesting, or content after the top-level
 * value.
 */
package com.pridavio.monaura.core.database.backup

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object StrictBackupJSON {
    /**
     * Malformed or unmappable bytes throw a CharacterCodingException rather than becoming
     * replacement characters.
     */
    fun utf8(bytes: ByteArray): String = Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()

    fun validate(text: String) {
        JsonReader(StringReader(text)).use { reader ->
            reader.setLenient(false)
            value(reader, depth = 0)
            require(reader.peek() == JsonToken.END_DOCUMENT)
        }
    }

    private fun value(reader: JsonReader, depth: Int) {
        // The root is depth 0, so only values nested inside more than 32 containers fail; an empty
        // container at depth 32 still passes.
        require(depth <= 32) { "backup_limit" }
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                // Each object gets a fresh set, so the same key in sibling objects is allowed.
                val keys = linkedSetOf<String>()
                while (reader.hasNext()) {
                    require(keys.add(reader.nextName())) { "backup_duplicate_key" }
                    value(reader, depth + 1)
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) value(reader, depth + 1)
                reader.endArray()
            }
            JsonToken.STRING -> reader.nextString()
            // Numbers are read as text, so no numeric conversion or overflow happens here.
            JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull()
            else -> error("backup_invalid")
        }
    }
}
