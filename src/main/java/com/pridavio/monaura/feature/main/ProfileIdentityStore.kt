/*
 * Keeps a single profile record (name, avatar file name, member-since instant) as JSON in an
 * AtomicFile under the profile directory, and hands avatar image files to EntityMediaStore. load
 * reads the record back and turns the stored avatar file name into an absolute path under
 * "images". save and ensureMemberSince both write the whole record through persist. save keeps the
 * earlier memberSince and discards the replaced avatar only after the new record is written. Names
 * are cut to at most 40 grapheme clusters by profileNamePrefix.
 */
package com.pridavio.monaura.feature.main

import android.content.Context
import android.icu.text.BreakIterator
import android.net.Uri
import android.util.AtomicFile
import com.pridavio.monaura.core.designsystem.EntityMediaKind
import com.pridavio.monaura.core.designsystem.EntityMediaStore
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.Locale

/** Local on-disk profile identity. */
internal class ProfileIdentityStore(
    context: Context,
    private val directory: File = File(context.filesDir, "profile"),
) {
    private val metadata = AtomicFile(File(directory, "identity.json"))
    private val media = EntityMediaStore(context.applicationContext, File(directory, "images"))

    fun load(): ProfileIdentity {
        // A leftover backup file still counts as stored identity.
        if (!metadata.baseFile.exists() && !File(metadata.baseFile.path + ".bak").exists()) {
            return ProfileIdentity()
        }
        // AtomicFile.openRead recovers from a leftover backup, which is why the check above counts
        // the .bak file as stored data.
        val value = metadata.openRead().use { JSONObject(String(it.readBytes())) }
        val name = value.getString("name")
        // Only a 36-character hex-or-dash name ending in .png is accepted; any other value throws,
        // as does a missing "name" key above.
        val avatar = value.optString("avatar").takeIf(String::isNotEmpty)?.also { fileName ->
            require(fileName.matches(Regex("[0-9a-fA-F-]{36}\\.png")))
        }
        return ProfileIdentity(
            name = name,
            avatar = avatar?.let { File(directory, "images/$it").absolutePath },
            memberSince = value.optString("memberSince").takeIf(String::isNotEmpty)
                ?.let { Instant.parse(it) },
        )
    }

    fun prepare(uri: Uri): String = media.prepare(uri, EntityMediaKind.AVATAR)

    fun discard(path: String) {
        media.discard(path)
    }

    fun reclaim(identity: ProfileIdentity) {
        media.reclaimAbandonedImports(setOfNotNull(identity.avatar))
    }

    fun ensureMemberSince(fallback: Instant?, now: Instant = Instant.now()): ProfileIdentity {
        val current = load()
        if (current.memberSince != null) return current
        // The fallback wins over now, and the result is persisted so later loads keep returning
        // the same instant.
        return current.copy(memberSince = fallback ?: now).also(::persist)
    }

    fun save(name: String, avatar: String?): ProfileIdentity {
        check(directory.isDirectory || directory.mkdirs())
        avatar?.let { path ->
            val file = File(path)
            // The avatar must be an existing file directly inside "images"; canonical paths are
            // compared so ".." segments cannot point elsewhere.
            require(file.isFile && file.parentFile?.canonicalFile ==
                File(directory, "images").canonicalFile)
        }
        val previous = load()
        val identity = ProfileIdentity(
            name = profileNamePrefix(name.trim()),
            avatar = avatar,
            memberSince = previous.memberSince,
        )
        persist(identity)
        // Any failure while discarding the old image is swallowed, so the save that was already
        // persisted still succeeds.
        previous.avatar?.takeIf { it != avatar }?.let { stale -> runCatching { media.discard(stale) } }
        return identity
    }

    private fun persist(identity: ProfileIdentity) {
        check(directory.isDirectory || directory.mkdirs())
        val value = JSONObject()
            .put("name", identity.name)
            .put("avatar", identity.avatar?.let(::File)?.name.orEmpty())
            .put("memberSince", identity.memberSince?.toString().orEmpty())
            .toString()
        val bytes = value.toByteArray()
        val stream = metadata.startWrite()
        try {
            stream.write(bytes)
            metadata.finishWrite(stream)
        } catch (e: Throwable) {
            // The partial write is rolled back, leaving the previous record in place, and then the
            // error is rethrown.
            metadata.failWrite(stream)
            throw e
        }
    }
}

/**
 * Returns at most the first 40 grapheme clusters of [value].
 */
internal fun profileNamePrefix(value: String): String {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(value)
    var boundary = iterator.first()
    repeat(40) {
        boundary = iterator.next()
        // A 5-cluster name hits DONE on the sixth next() call and is returned whole; a longer one
        // is cut at the 40th boundary.
        if (boundary == BreakIterator.DONE) return value
    }
    return value.substring(0, boundary)
}
