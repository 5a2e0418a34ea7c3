/*
 * Decodes JSON text holding an array of strings, in a lenient form and a strict form.
 */
@file:JvmName("RoomTransactionEntryRepositoryKt")

package com.pridavio.monaura.core.database

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

/**
 * Any failure in the strict decode gives an empty list instead of an exception.
 */
internal fun decodeStringList(value: String): List<String> = runCatching {
    decodeStringListStrict(value)
}.getOrDefault(emptyList())

/**
 * Throws if the top level is not an array, for example "{}", or if an element does not decode as a
 * String.
 */
internal fun decodeStringListStrict(value: String): List<String> = Json.parseToJsonElement(value)
    .jsonArray.map { Json.decodeFromJsonElement<String>(it) }
