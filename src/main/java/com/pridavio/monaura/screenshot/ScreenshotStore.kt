/*
 * Persists screenshot rules, drafts and a usage ledger as versioned JSON files under root, using
 * AtomicFile for every write. All public methods are synchronized on the store, and any read,
 * parse or write failure surfaces as a ScreenshotException with STORAGE. Each successful write and
 * each draft removal bumps revision, so observers can reload. Drafts carry their own revision, and
 * ids recorded by removeDraft block later saves for the lifetime of the store.
 */
package com.pridavio.monaura.screenshot

import android.util.AtomicFile
import com.pridavio.monaura.core.model.TransactionKind
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

internal class ScreenshotStore(private val root: File) {
    /**
     * Counts changes, not file contents; it starts at 0 for every new store instance.
     */
    val revision = MutableStateFlow(0)

    @Synchronized fun rules(): List<ScreenshotRule> {
        // A missing file yields an empty list, while a corrupt one, or one failing validate,
        // throws STORAGE.
        val o = read(File(root, "rules-v1.json")) ?: return emptyList()
        return runCatching {
            val a = o.getJSONArray("rules")
            (0 until a.length()).map { i ->
                val r = a.getJSONObject(i)
                val keywords = r.getJSONArray("keywords").let { arr -> (0 until arr.length()).map(arr::getString) }
                ScreenshotRule(r.getString("id"), keywords, r.getBoolean("all"), r.optional("categoryId"), r.optional("accountId"), r.getBoolean("enabled"))
            }.also(::validate)
        }.getOrElse { throw ScreenshotException(ScreenshotFailure.STORAGE, it) }
    }

    @Synchronized fun saveRules(rules: List<ScreenshotRule>) {
        // Reading first means a corrupt existing file throws before anything is overwritten.
        rules()
        validate(rules)
        val json = JSONObject().put("format", FORMAT).put(
            "rules",
            JSONArray().apply {
                rules.forEach { rule ->
                    put(JSONObject().put("id", rule.id).put("keywords", JSONArray(rule.keywords)).put("all", rule.all).put("categoryId", rule.categoryId ?: JSONObject.NULL).put("accountId", rule.accountId ?: JSONObject.NULL).put("enabled", rule.enabled))
                }
            }
        )
        write(File(root, "rules-v1.json"), json)
    }

    /**
     * validate throws IllegalArgumentException. rules() wraps it as STORAGE, but saveRules lets it
     * propagate unwrapped.
     */
    private fun validate(rules: List<ScreenshotRule>) {
        require(rules.map { it.id }.distinct().size == rules.size)
        rules.forEach { rule ->
            UUID.fromString(rule.id)
            rule.categoryId?.let(UUID::fromString); rule.accountId?.let(UUID::fromString)
            // A rule must target at least a category or an account.
            require(rule.categoryId != null || rule.accountId != null)
            require(rule.keywords.isNotEmpty()); rule.keywords.forEach { require(ScreenshotMatcher.normalize(it).isNotEmpty()) }
        }
    }

    @Synchronized fun saveDraft(d: ScreenshotDraft) {
        // This check runs before the revision comparison, so even a newer revision cannot bring
        // back a removed draft.
        if (d.id in removed) return
        // A stored draft with a newer revision wins over this one.
        draft(d.id)?.takeIf { it.revision > d.revision }?.let { return }
        // Equal revisions overwrite. With stored revision 3, an incoming 3 is written and an
        // incoming 2 is dropped.
        write(draftFile(d.id), JSONObject().put("format", FORMAT).put("id", d.id).put("amount", d.amount).put("currency", d.currency ?: JSONObject.NULL).put("kind", d.kind.name).put("categoryId", d.categoryId ?: JSONObject.NULL).put("accountId", d.accountId ?: JSONObject.NULL).put("note", d.note).put("timestamp", d.timestamp.toString()).put("createdAt", d.createdAt.toString()).put("revision", d.revision).put("recognition", d.recognition))
    }

    private fun draftFile(id: String): File {
        // Only UUID-form ids reach the path, so an id cannot add path segments.
        UUID.fromString(id)
        return File(root, "drafts/$id.json")
    }

    // Ids of drafts removed while this store lives; later saves for them are ignored.
    private val removed = LinkedHashSet<String>()
    @Synchronized fun draft(id: String): ScreenshotDraft? = read(draftFile(id))?.runCatching {
        require(getString("id") == id)
        // Missing revision and recognition default to 0 and "ready". A kind other than EXPENSE or
        // INCOME, or a mismatched id, throws STORAGE.
        ScreenshotDraft(id, getString("amount"), optional("currency"), TransactionKind.valueOf(getString("kind")), optional("categoryId"), optional("accountId"), getString("note"), Instant.parse(getString("timestamp")), Instant.parse(getString("createdAt")), optLong("revision", 0), optString("recognition", "ready")).also { require(it.kind in listOf(TransactionKind.EXPENSE, TransactionKind.INCOME)) }
    }?.getOrElse { throw ScreenshotException(ScreenshotFailure.STORAGE, it) }
    /**
     * The id is recorded and revision bumped even if no file existed.
     */
    @Synchronized fun removeDraft(id: String) { removed += id; AtomicFile(draftFile(id)).delete(); revision.value++ }

    @Synchronized fun usage(): JSONObject {
        // An absent file yields a fresh object that is not written until saveUsage.
        val usage = read(File(root, "usage-v1.json")) ?: JSONObject().put("format", FORMAT).put("entries", JSONArray())
        runCatching {
            val entries = usage.getJSONArray("entries")
            val ids = LinkedHashSet<String>()
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                // ids.add returns false on a duplicate, failing validation.
                require(ids.add(entry.getString("id")))
                UUID.fromString(entry.getString("id")); entry.getString("version"); entry.getBoolean("free"); entry.getBoolean("committed")
            }
        }.getOrElse { throw ScreenshotException(ScreenshotFailure.STORAGE, it) }
        // The same object is returned, so callers can edit it and pass it to saveUsage.
        return usage
    }
    /**
     * The object is written as given, with no entry validation.
     */
    @Synchronized fun saveUsage(j: JSONObject) = write(File(root, "usage-v1.json"), j)

    private fun read(file: File): JSONObject? {
        // AtomicFile may only have its backup left after an interrupted write.
        if (!file.exists() && !File("${file.path}.bak").exists()) return null
        // A file whose format differs from FORMAT is rejected as STORAGE.
        return runCatching { JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() }).also { require(it.getInt("format") == FORMAT) } }
            .getOrElse { throw ScreenshotException(ScreenshotFailure.STORAGE, it) }
    }

    private fun write(file: File, json: JSONObject) {
        val atomic = AtomicFile(file)
        var stream: FileOutputStream? = null
        runCatching {
            // mkdirs returns false for an existing directory, hence the isDirectory fallback.
            require(root.mkdirs() || root.isDirectory)
            require(file.parentFile!!.mkdirs() || file.parentFile!!.isDirectory)
            val started = atomic.startWrite()
            // Setting stream only after startWrite succeeds means failWrite runs only on a stream
            // that was actually opened.
            stream = started
            started.write(json.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(started)
            // revision changes only after finishWrite has committed the file.
            revision.value++
        }.getOrElse {
            stream?.let(atomic::failWrite)
            throw ScreenshotException(ScreenshotFailure.STORAGE, it)
        }
    }

    /**
     * org.json's isNull is true for both an absent key and JSON null.
     */
    private fun JSONObject.optional(key: String): String? = if (isNull(key)) null else getString(key)

    private companion object { const val FORMAT = 1 }
}
