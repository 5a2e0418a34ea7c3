/*
 * Reads and writes the resource part of a backup stream. Export gathers media files referenced by
 * the database, the profile and reminder preferences, stages them in a cache folder, and emits one
 * preferences record (kind 8) followed by a header record (kind 9) and data chunks (kind 10) for
 * each file. On restore, a BackupExtras instance receives those records through consume in the
 * same order and writes each valid file into its directory while hashing it. prepareForRestore
 * then drops orphaned rows and renumbers attachments, and bind stores the restored paths in the
 * database. Skipped or adjusted items are counted in a BackupReport throughout.
 */
package com.pridavio.monaura.core.database.backup

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pridavio.monaura.core.domain.BackupReport
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.model.CurrencyCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Restore-side state machine: consume must see one kind 8 record, then kind 9 headers each
 * followed by their kind 10 chunks, and finishResource must be called once more after the last
 * chunk, because only finishResource moves a row into resources.
 */
class BackupExtras(
    val context: Context,
    val directory: File,
) {
    /**
     * Null until the kind 8 record arrives; kind 9 records are refused while it is still null.
     */
    var values: JSONObject? = null
        private set
    /**
     * Header rows whose bytes matched and whose media validated, with their ids already replaced
     * by fresh UUIDs.
     */
    val resources = mutableListOf<JSONObject>()
    val report = BackupReport()
    var skippedAvatar = false
        private set
    /**
     * Paths relative to filesDir for skipped cash images whose owner is a known denomination, e.g.
     * "custom_currency/<owner>.png".
     */
    val skippedFixedPaths = linkedSetOf<String>()
    /**
     * Header of the resource whose chunks are currently expected; null between resources.
     */
    private var active: JSONObject? = null
    /**
     * Null while the active row failed validation, so its chunks are hashed and counted but not
     * written to disk.
     */
    private var output: FileOutputStream? = null
    private var digest = MessageDigest.getInstance("SHA-256")
    private var bytes = 0L
    private var resourceCount = 0
    /**
     * Original ids and role:owner:index triples already seen in this stream, used to mark repeats
     * as invalid.
     */
    private val ids = linkedSetOf<String>()
    private val identities = linkedSetOf<String>()

    /**
     * Clears output after closing, so a second call does nothing.
     */
    fun close() {
        output?.close()
        output = null
    }

    fun consume(kind: Int, data: ByteArray) {
        when (kind) {
            // Preferences record: the envelope must hold exactly the key "values", and only string
            // values are kept; each non-string key is recorded as an adjusted setting.
            8 -> {
                // Preferences may arrive only once and before any resource.
                require(values == null && active == null && resources.isEmpty())
                values = try {
                    val envelope = parse(data)
                    require(envelope.keys().asSequence().toSet() == setOf("values"))
                    val source = envelope.getJSONObject("values")
                    JSONObject().also { safe ->
                        source.keys().forEach { key ->
                            if (source.get(key) is String) safe.put(key, source.getString(key))
                            else report.adjustedSettings.add(key)
                        }
                    }
                } catch (_: Exception) {
                    // Any parse or shape failure keeps the restore going with empty preferences
                    // instead of aborting.
                    report.adjustedSettings.add("preferences")
                    JSONObject()
                }
            }
            9 -> {
                // A new header implicitly ends the previous resource, so its size and hash are
                // checked here.
                finishResource()
                // The counter increments even when the check fails, capping a stream at 100,000
                // headers.
                require(values != null && resourceCount++ < 100_000)
                val row = parse(data)
                validateResourceShape(row)
                val declaredSize = row.getLong("size")
                // This outer limit only bounds the stream; validateResource allows at most
                // 33,554,432 bytes, so a larger declared size still has all its chunks read and
                // hashed but is never written.
                require(declaredSize in 1..4_294_967_296L &&
                    row.getString("sha256").matches(Regex("[0-9a-f]{64}")))
                var valid = runCatching { validateResource(row) }.isSuccess
                // Both sets are always updated so that later duplicates are rejected too
                if (valid) valid = identities.add("${row.getString("role")}:${row.getString("owner")}:${row.getInt("index")}") and
                    ids.add(row.getString("id"))
                // The file name on disk comes from this fresh UUID, so it never depends on the id
                // stored in the backup, which was checked just above.
                row.put("id", UUID.randomUUID().toString())
                if (valid) {
                    // Creates the directory lazily on the first valid resource; failure to create
                    // it aborts the restore.
                    check(directory.isDirectory || directory.mkdirs())
                    output = FileOutputStream(File(directory, filename(row)))
                }
                active = row
                bytes = 0
                digest = MessageDigest.getInstance("SHA-256")
            }
            10 -> {
                // A chunk without a preceding header is rejected.
                val row = requireNotNull(active)
                // Each chunk holds 1 to 262,144 bytes, and the running total may never exceed the
                // declared size; e.g. size 300,000 accepts 262,144 then 37,856 bytes.
                require(data.isNotEmpty() && data.size <= 256 * 1024 &&
                    bytes + data.size <= row.getLong("size"))
                output?.write(data)
                digest.update(data)
                bytes += data.size
            }
            else -> error("backup_invalid")
        }
    }

    fun finishResource() {
        val row = active ?: return
        // Runs even for invalid rows, so a corrupt stream aborts with "backup_resource_hash"
        // regardless of whether the file was being kept.
        require(bytes == row.getLong("size") && hex(digest.digest()) == row.getString("sha256")) {
            "backup_resource_hash"
        }
        val wasValid = output != null
        // Flushes the written bytes to storage before the file is decoded and possibly kept.
        output?.fd?.sync()
        close()
        val destination = File(directory, filename(row))
        // Media are decoded from the file just written; a row that was never written cannot be
        // kept.
        val canKeep = wasValid && runCatching {
            validateMedia(destination, row.getString("role"))
        }.isSuccess
        if (canKeep) {
            resources.add(row)
        } else {
            // Deletes the partial file only when one was created, and aborts if deletion fails.
            if (wasValid) check(destination.delete())
            skipResource(row)
        }
        active = null
    }

    /**
     * Counts the skipped role in the report and records the side effects later restore steps read.
     */
    private fun skipResource(row: JSONObject) {
        val role = row.getString("role")
        report.skipResource(role)
        if (role == "avatar") skippedAvatar = true
        if (role == "cash") {
            // Cash paths are fixed per denomination, so only owners that match a catalog
            // denomination id produce a recorded path.
            val known = CurrencyCode.entries.flatMap(
                CurrencyDenominationCatalog::forCurrency
            ).any { it.id == row.getString("owner") }
            if (known) skippedFixedPaths.add(destination(row).relativeTo(context.filesDir).path)
        }
    }

    /**
     * Must run after the last finishResource and before bind.
     */
    fun prepareForRestore(db: SupportSQLiteDatabase, platform: String) {
        val retainedResources = mutableListOf<JSONObject>()
        resources.forEach { row ->
            val table = when (row.getString("role")) {
                "attachment" -> "transactions"
                "categoryIcon" -> "categories"
                "budgetCover" -> "budgets"
                "accountIcon", "accountCover" -> "accounts"
                else -> null
            }
            val exists = table?.let {
                db.query(
                    "SELECT 1 FROM $it WHERE id=?",
                    arrayOf(row.getString("owner"))
                ).use { cursor -> cursor.moveToFirst() }
            } ?: true
            if (!exists) {
                // Removes the orphaned file from the restore directory before counting it as
                // skipped.
                check(File(directory, filename(row)).delete())
                skipResource(row)
            }
            if (exists) retainedResources.add(row)
        }
        resources.clear()
        resources.addAll(retainedResources)
        // Renumbers each transaction's attachments to 0..n-1 in their original order; e.g. indices
        // 0, 2, 5 become 0, 1, 2 and add 2 to adjustedAttachments.
        resources.filter { it.getString("role") == "attachment" }.groupBy {
            it.getString("owner")
        }.forEach { (_, rows) ->
            rows.sortedBy { it.getInt("index") }.forEachIndexed { expected, row ->
                if (row.getInt("index") != expected) {
                    report.adjustedAttachments += 1
                    row.put("index", expected)
                }
            }
        }
        // Preferences are adjusted against the resources that survived, so this step needs the
        // filtering above.
        values = BackupPreferenceTolerance.sanitize(
            requireNotNull(values), platform, resources, report
        )
    }

    /**
     * Returns the final location under filesDir that bind writes into the database for a row.
     */
    fun destination(row: JSONObject): File {
        val name = filename(row)
        val subdirectory = when (row.getString("role")) {
            "avatar" -> "profile/images"
            "accountIcon", "accountCover" -> "account_media"
            "categoryIcon" -> "category_media"
            "budgetCover" -> "budget_covers"
            "attachment" -> "transaction_media"
            "cash" -> {
                // Cash images have a fixed path from their owner, with the extension chosen by
                // whether the owner contains "_note_" rather than by the stored extension.
                val extension = if (row.getString("owner").contains("_note_")) "jpg" else "png"
                return File(context.filesDir, "custom_currency/${row.getString("owner")}.$extension")
            }
            else -> "reminder_sounds"
        }
        // Every role except sound uses "<id>.png" whatever its fileExtension; sounds keep
        // filename(row), e.g. "<id>.wav".
        val folder = if (row.getString("role") != "sound") {
            "${row.getString("id")}.png"
        } else name
        return File(context.filesDir, "${subdirectory}/$folder")
    }

    /**
     * Writes restored paths into the database; any update that touches a number of rows other than
     * one aborts with "backup_resource_reference".
     */
    fun bind(db: SupportSQLiteDatabase) {
        val attachments = linkedMapOf<String, MutableList<JSONObject>>()
        resources.forEach { row ->
            val destination = destination(row)
            when (row.getString("role")) {
                "attachment" -> attachments.getOrPut(row.getString("owner")) {
                    mutableListOf()
                }.add(row)
                "accountIcon", "accountCover",
                "categoryIcon", "budgetCover" -> {
                    // Icon roles fill customIconPath and cover roles fill cardCoverImagePath.
                    val column = if (row.getString("role").endsWith("Icon")) {
                        "customIconPath"
                    } else {
                        "cardCoverImagePath"
                    }
                    db.compileStatement(
                        "UPDATE ${
                            when (row.getString("role")) {
                                "categoryIcon" -> "categories"
                                "budgetCover" -> "budgets"
                                else -> "accounts"
                            }
                        } SET $column=? WHERE id=?"
                    ).use { update ->
                        update.apply {
                            bindString(1, destination.absolutePath)
                            bindString(2, row.getString("owner"))
                            require(executeUpdateDelete() == 1) { "backup_resource_reference" }
                        }
                    }
                }
            }
        }
        attachments.forEach { (owner, rows) ->
            val ordered = rows.sortedBy { it.getInt("index") }
            // Indices must already be exactly 0..n-1 per transaction, which prepareForRestore
            // ensures.
            require(ordered.map { it.getInt("index") } == ordered.indices.toList())
            db.compileStatement(
                "UPDATE transactions SET attachmentPathsJson=? WHERE id=?"
            ).use { update ->
                val paths = ordered.map { destination(it).absolutePath }
                update.apply {
                    // The whole ordered path list replaces the transaction's attachment column as
                    // one JSON array.
                    bindString(1, JSONArray(paths).toString())
                    bindString(2, owner)
                    require(executeUpdateDelete() == 1) { "backup_resource_reference" }
                }
            }
        }
        // Reminder slots may name only restored custom sounds, by owner, or a built-in sound name.
        val available = resources.filter { it.getString("role") == "sound" }
            .map { it.getString("owner") }.toSet() + builtInSounds
        // An absent or empty reminders preference skips the check; otherwise every slot's sound
        // must be available or bind throws.
        values?.optString("reminders")?.takeIf { it.isNotEmpty() }?.let { encoded ->
            val slots = JSONObject(encoded).getJSONArray("slots")
            repeat(slots.length()) {
                require(slots.getJSONObject(it).getString("sound") in available)
            }
        }
    }

    companion object {
        val capabilities = listOf("ledger", "resources", "preferences")

        /**
         * Decodes the bytes as UTF-8, checks the text with StrictBackupJSON and only then parses
         * it.
         */
        fun parse(data: ByteArray): JSONObject =
            StrictBackupJSON.utf8(data).also(StrictBackupJSON::validate).let(::JSONObject)

        fun filename(row: JSONObject) = "${row.getString("id")}." +
            row.getString("fileExtension")

        /**
         * Masking with 255 turns negative bytes into two-digit values, e.g. -1 becomes "ff".
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { byte ->
            "%02x".format(byte.toInt() and 255)
        }

        /**
         * Streams the file in 256 KiB blocks, so memory use stays fixed whatever the file size.
         */
        fun hash(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return hex(digest.digest())
        }

        val builtInSounds = setOf(
            "system_default", "coin_drop", "coin_clink", "register", "silent"
        )

        /**
         * Checks the header fields shared by export and restore; any violation throws
         * IllegalArgumentException.
         */
        fun validateResource(row: JSONObject) {
            validateResourceShape(row)
            BackupLedgerAdapter.validateId(row.getString("id"))
            val role = row.getString("role")
            val owner = row.getString("owner")
            val fileExtension = row.getString("fileExtension")
            require(role in setOf(
                "accountIcon", "accountCover", "categoryIcon", "budgetCover",
                "attachment", "avatar", "cash", "sound"
            ))
            // Only attachments may carry a non-zero index, and it must stay below 100,000.
            require(row.getLong("index") in 0 until 100_000 &&
                (role == "attachment" || row.getLong("index") == 0L))
            // Limits the name to 1,024 bytes in UTF-8, not 1,024 characters.
            require(row.getString("name").toByteArray().size <= 1024)
            require(row.getLong("size") in 1..33_554_432)
            require(row.getString("sha256").matches(Regex("[0-9a-f]{64}")))
            require(fileExtension in setOf(
                "png", "jpg", "jpeg", "caf", "aiff", "aif", "wav", "mp3", "m4a"
            ))
            // Image roles accept only png, jpg or jpeg, while sounds may use any listed extension.
            require(role != "sound" && fileExtension in setOf("png", "jpg", "jpeg") ||
                role == "sound")
            when (role) {
                "sound" -> require(
                    owner.startsWith("custom_") && owner.length <= 255 &&
                        '/' !in owner && '\\' !in owner
                )
                "avatar" -> require(owner.isEmpty())
                "cash" -> require(CurrencyCode.entries.flatMap(
                    CurrencyDenominationCatalog::forCurrency
                ).any { it.id == owner })
                else -> BackupLedgerAdapter.validateId(owner)
            }
        }

        /**
         * Requires exactly these eight keys with the expected types, so unknown or missing fields
         * reject the row.
         */
        private fun validateResourceShape(row: JSONObject) {
            require(row.keys().asSequence().toSet() == setOf(
                "id", "role", "owner", "index", "name", "fileExtension",
                "size", "sha256"
            ))
            for (key in listOf("id", "role", "owner", "name", "fileExtension", "sha256")) {
                require(row.get(key) is String)
            }
            for (key in listOf("size", "index")) {
                // Rejects fractional numbers; e.g. 3.5 reads as 3.5 by getDouble and 3 by getLong,
                // so the comparison fails.
                require(row.get(key) is Number && row.getDouble(key) == row.getLong(key).toDouble())
            }
        }

        internal fun append(
            file: File,
            role: String,
            owner: String,
            index: Int = 0,
            name: String = "",
            writer: BackupEnvelope.Writer,
        ) {
            // Refuses symbolic links and anything that is not a regular file.
            require(file.isFile && !Files.isSymbolicLink(file.toPath())) { "backup_resource_missing" }
            val row = JSONObject(mapOf(
                "id" to UUID.randomUUID().toString(), "role" to role,
                "owner" to owner, "index" to index, "name" to name,
                "fileExtension" to file.extension.lowercase(),
                "size" to file.length(), "sha256" to hash(file),
            ))
            BackupExtras.validateResource(row)
            // The header goes out first, followed by chunks of at most 256 KiB, matching what
            // consume accepts for kinds 9 and 10.
            writer.append(9, row.toString().toByteArray())
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // copyOf gives each chunk an array of exactly count bytes.
                    val data = buffer.copyOf(count)
                    writer.append(10, data)
                    digest.update(data)
                    total += count
                }
            }
            // The bytes are read a second time, so a file that changed after hashing aborts with
            // "backup_resource_changed".
            require(total == row.getLong("size") && hex(digest.digest()) ==
                row.getString("sha256")) { "backup_resource_changed" }
        }

        fun validateMedia(file: File, role: String) {
            if (role != "sound") {
                // Reads only the image header; an undecodable file leaves the dimensions at -1 and
                // fails the range check.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, options)
                val width = options.outWidth
                val height = options.outHeight
                require(
                    width in 1..16_384 &&
                        height in 1..16_384 &&
                        width.toLong() * height <= 32_000_000
                )
                return
            }
            // Plain PCM or float WAV files are accepted without the media extractor.
            if (pcmWave(file)) return
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.path)
                // Any track whose MIME type starts with "audio/" is enough.
                require((0 until extractor.trackCount).any { index ->
                    extractor.getTrackFormat(index).getString("mime")
                        ?.startsWith("audio/") == true
                })
            } finally {
                extractor.release()
            }
        }

        /**
         * Walks RIFF chunks and returns true only for a WAVE file with a usable fmt chunk and a
         * non-empty data chunk.
         */
        private fun pcmWave(file: File): Boolean {
            RandomAccessFile(file, "r").use { input ->
                if (input.length() < 12 || input.tag() != "RIFF") return false
                input.u32()
                if (input.tag() != "WAVE") return false
                var hasFormat = false
                var hasData = false
                while (input.filePointer + 8 <= input.length()) {
                    val tag = input.tag()
                    val size = input.u32()
                    val next = input.filePointer + size
                    // A chunk claiming more bytes than remain in the file ends the scan as not
                    // PCM.
                    if (size > input.length() - input.filePointer) return false
                    if (tag == "fmt " && size >= 16) {
                        val format = java.lang.Short.reverseBytes(input.readShort())
                            .toInt() and 65_535
                        val channels = java.lang.Short.reverseBytes(input.readShort())
                            .toInt() and 65_535
                        val rate = input.u32()
                        input.u32()
                        input.readShort()
                        val bits = java.lang.Short.reverseBytes(input.readShort())
                            .toInt() and 65_535
                        // Format 1 is integer PCM and 3 is IEEE float; channels, rate and bit
                        // depth must all be non-zero.
                        hasFormat = format in listOf(1, 3) && channels > 0 &&
                            rate > 0 && bits > 0
                    }
                    if (tag == "data") hasData = size > 0
                    // RIFF chunks are padded to an even length
                    input.seek(next + size % 2)
                }
                return hasFormat && hasData
            }
        }

        private fun RandomAccessFile.tag(): String =
            ByteArray(4).also { readFully(it) }.toString(Charsets.US_ASCII)

        /**
         * Reads a little-endian unsigned 32-bit value by reversing the bytes of a big-endian int
         * and masking to 64 bits.
         */
        private fun RandomAccessFile.u32(): Long =
            java.lang.Integer.reverseBytes(readInt()).toLong() and 0xFFFF_FFFFL

        /**
         * Stages every exported resource in a temporary cache folder that is deleted afterwards
         * even on failure, then writes preferences before the resources.
         */
        internal fun export(
            context: Context,
            db: SupportSQLiteDatabase,
            writer: BackupEnvelope.Writer,
        ): BackupReport {
            val report = BackupReport()
            val cache = File(context.cacheDir, "backup-source-${UUID.randomUUID()}")
            check(cache.mkdirs())
            try {
                val staged = mutableListOf<Pair<JSONObject, File>>()

                // Returns true only when the file is copied, described and validated; every
                // failure except a missing optional path is counted as a skipped resource.
                fun add(
                    path: String?,
                    role: String,
                    owner: String,
                    index: Int = 0,
                    name: String = "",
                ): Boolean {
                    // A missing path simply means no resource for most roles, but for attachments
                    // and sounds it counts as a skip.
                    if (path.isNullOrEmpty() && role !in setOf("attachment", "sound")) return false
                    val source = runCatching {
                        val sourceFile = File(requireNotNull(path))
                        // The canonical path must lie under filesDir, so links and ".." cannot
                        // pull in files from elsewhere.
                        require(
                            sourceFile.canonicalPath.startsWith(
                                context.filesDir.canonicalPath + "/"
                            ) && sourceFile.isFile && !Files.isSymbolicLink(sourceFile.toPath())
                        )
                        require(sourceFile.length() in 1..33_554_432)
                        sourceFile.inputStream().use { input ->
                            ByteArrayOutputStream().use { output ->
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    // Stops reading past 33,554,432 bytes even if the file grew
                                    // after the length check.
                                    require(output.size() + count <= 33_554_432)
                                    output.write(buffer, 0, count)
                                }
                                output.toByteArray()
                            }
                        }
                    }.getOrElse { report.skipResource(role); return false }
                    val row = runCatching {
                        JSONObject(mapOf(
                            "id" to UUID.randomUUID().toString(),
                            "role" to role, "owner" to owner.lowercase(),
                            "index" to index, "name" to name,
                            "fileExtension" to File(requireNotNull(path)).extension.lowercase(),
                            "size" to source.size,
                            "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(source)),
                        )).also(::validateResource)
                    }.getOrElse { report.skipResource(role); return false }
                    val file = File(cache, filename(row))
                    file.writeBytes(source)
                    if (runCatching { validateMedia(file, role) }.isFailure) {
                        check(file.delete())
                        report.skipResource(role)
                        return false
                    }
                    staged.add(row to file)
                    return true
                }

                // Column 0 is the id, so each listed field sits at index + 1 in the cursor.
                for ((table, fields) in listOf(
                    "accounts" to listOf("customIconPath" to "accountIcon", "cardCoverImagePath" to "accountCover"),
                    "categories" to listOf("customIconPath" to "categoryIcon"),
                    "budgets" to listOf("cardCoverImagePath" to "budgetCover"),
                )) db.query("SELECT id," + fields.joinToString(",") { (column, _) ->
                    column
                } + " FROM $table ORDER BY id").use { cursor ->
                    while (cursor.moveToNext()) fields.forEachIndexed { index, column ->
                        add(
                            if (cursor.isNull(index + 1)) null else cursor.getString(index + 1),
                            column.second, cursor.getString(0),
                        )
                    }
                }
                db.query(
                    "SELECT id,attachmentPathsJson FROM transactions ORDER BY id"
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // An unreadable path list is treated as empty and recorded as an adjusted
                        // "attachments" setting.
                        val paths = runCatching {
                            JSONArray(cursor.getString(1))
                        }.getOrElse { report.adjustedSettings.add("attachments"); JSONArray() }
                        var retained = 0
                        for (index in 0 until paths.length()) {
                            val path = runCatching { paths.getString(index) }.getOrNull()
                            // The index advances only when a file is kept, so indices stay
                            // contiguous; e.g. paths a, bad, c export a at 0 and c at 1.
                            if (add(path, "attachment", cursor.getString(0), retained)) retained++
                        }
                    }
                }
                File(context.filesDir, "profile/identity.json").takeIf(File::isFile)?.let {
                    runCatching { JSONObject(it.readText()) }.onFailure {
                        report.adjustedSettings.add("profileName")
                    }.getOrNull()?.optString("avatar")?.takeIf(String::isNotEmpty)?.let { avatar ->
                        add(
                            if (avatar == File(avatar).name) File(context.filesDir, "profile/images/$avatar").absolutePath else "",
                            "avatar", "",
                        )
                    }
                }
                // Exports custom currency images in file-name order, using the name without
                // extension as the owner.
                File(context.filesDir, "custom_currency").listFiles()
                    ?.filter { it.extension in setOf("png", "jpg") }
                    ?.sortedBy(File::getName)?.forEach {
                        add(it.absolutePath, "cash", it.nameWithoutExtension)
                    }
                val sounds = runCatching {
                    JSONArray(
                        context.getSharedPreferences("daily_reminders", Context.MODE_PRIVATE)
                            .getString("sounds", "[]")
                    )
                }.getOrElse { report.adjustedSettings.add("customSounds"); JSONArray() }
                // Every malformed sound entry is counted as a skipped sound and the loop continues
                // with the next one.
                repeat(sounds.length()) { index ->
                    val sound = runCatching { sounds.getJSONObject(index) }
                        .getOrElse { report.skipResource("sound"); return@repeat }
                    val fileName = runCatching { sound.getString("fileName") }
                        .getOrElse { report.skipResource("sound"); return@repeat }
                    // A fileName with a path part becomes an empty path, which fails the file
                    // checks in add and is counted as skipped.
                    val source = if (fileName == File(fileName).name) {
                        File(context.filesDir, "reminder_sounds/$fileName").absolutePath
                    } else ""
                    val id = runCatching { sound.getString("id") }
                        .getOrElse { report.skipResource("sound"); return@repeat }
                    val name = runCatching { sound.getString("name") }
                        .getOrElse { report.skipResource("sound"); return@repeat }
                    add(source, "sound", id, name = name)
                }
                // Preferences are captured from the staged rows only, so they refer just to
                // resources actually exported.
                val values = BackupPreferences.capture(
                    context, staged.map { it.first }, report
                )
                // The preferences record must come first, since consume refuses resource headers
                // until values is set.
                validateValuesAndWrite(values, writer)
                // Appends from the staged cache copies rather than the originals, and append gives
                // each resource a new UUID.
                staged.forEach { (row, file) ->
                    append(
                        file, row.getString("role"), row.getString("owner"),
                        row.getInt("index"), row.getString("name"), writer
                    )
                }
                return report
            } finally {
                cache.deleteRecursively()
            }
        }

        private fun validateValuesAndWrite(
            values: JSONObject,
            writer: BackupEnvelope.Writer,
        ) {
            // Wraps the values in a single "values" key, the only envelope key consume accepts.
            BackupPreferences.validate(values)
            writer.append(
                8,
                JSONObject(mapOf("values" to values)).toString().toByteArray(),
            )
        }

    }

}
