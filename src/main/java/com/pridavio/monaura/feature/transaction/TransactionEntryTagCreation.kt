/*
 * Creates a tag through the repository, adds it to the entry UI state and passes its id to
 * onCreated. A blank color is replaced by a random one. Failures other than cancellation become a
 * TransactionEntryError in the state instead of propagating.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TagFailureReason
import com.pridavio.monaura.core.domain.TagRepositoryException
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.domain.randomTagColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun TransactionEntryViewModel.createTagAndSelect(
    color: String,
    normalized: String,
    onCreated: (String) -> Unit,
) {
    try {
        val tagColor = color.ifBlank { randomTagColor() }
        val createdTagId = repository.createTag(normalized, tagColor)
        // Any existing option with the new id is dropped first, so the list holds it once,
        // appended at the end.
        _uiState.update { current ->
            val tags = (
                current.tags.filterNot { tag -> tag.id == createdTagId } +
                    TransactionTagOption(createdTagId, normalized, tagColor)
                )
            current.copy(tags = tags)
        }
        onCreated(createdTagId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only invalid and duplicate names get their own errors; every other repository reason or
        // exception becomes TAG_CREATE_FAILED.
        val createError = when (error) {
            is ProRequired -> TransactionEntryError.PRO_REQUIRED
            is TagRepositoryException -> when (error.reason) {
                TagFailureReason.INVALID_NAME -> TransactionEntryError.TAG_INVALID_NAME
                TagFailureReason.DUPLICATE_NAME -> TransactionEntryError.TAG_DUPLICATE
                else -> TransactionEntryError.TAG_CREATE_FAILED
            }
            else -> TransactionEntryError.TAG_CREATE_FAILED
        }
        _uiState.update { it.copy(error = createError) }
    }
}
