/*
 * Downloads a release's APK into a directory, resuming an existing partial file with an HTTP Range
 * request, then runs both verification callbacks and renames the file into a "verified" subfolder.
 * Each call first deletes files left by other releases. An already verified file is checked again
 * and returned without any network access. Otherwise the remaining bytes are fetched after the
 * status, headers and length are checked, streamed to disk with progress reports and synced, then
 * verified. The active connection is kept in an atomic reference so that detachConnection can take
 * it from another thread.
 */
package com.pridavio.monaura.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * verifyIdentity returns Unit, so it can reject a file only by throwing.
 */
class ChinaApkDownloader(
    private val directory: File,
    private val verifyIdentity: (File, ChinaRelease) -> Unit,
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val freeSpace: () -> Long = { directory.usableSpace },
) {
    // Holds the connection only while a request is in flight.
    private val connection = AtomicReference<HttpURLConnection?>()

    suspend fun download(
        release: ChinaRelease,
        onProgress: (Long) -> Unit,
        onVerify: () -> Unit,
    ): File = withContext(Dispatchers.IO) {
        validateChinaArtifact(release)
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        check(directory.mkdirs() || directory.isDirectory)
        val verifiedRoot = File(directory, "verified")
        verifiedRoot.mkdirs()
        // The stem ties file names to this version and hash, so one release never resumes another
        // release's partial file.
        val stem = "${release.versionCode}-${release.apk.sha256}"
        val part = File(directory, "$stem.partial.apk")
        val target = File(verifiedRoot, "$stem.apk")
        // Only files are deleted, so the verified subfolder survives.
        directory.listFiles().orEmpty().filter { it.isFile && it != part }.forEach { it.delete() }
        verifiedRoot.listFiles().orEmpty().filter { it != target }.forEach { it.delete() }
        try {
            // An existing target is verified again rather than trusted.
            if (target.isFile) {
                onVerify()
                verifyBytes(target, release)
                verifyIdentity(target, release)
                return@withContext target
            }
            var offset = part.takeIf { it.isFile }?.length() ?: 0L
            // A partial file longer than the APK cannot be resumed, so it is discarded.
            if (offset > release.apk.bytes) {
                part.delete()
                offset = 0L
            }
            // When the partial length equals the APK size, the download is skipped and only
            // verification runs.
            if (offset < release.apk.bytes) {
                // Requires the remaining bytes plus 4 MiB. For example, a 50 MiB APK with 20 MiB
                // already saved needs 34 MiB free.
                if (freeSpace() < release.apk.bytes - offset + 4L * 1024L * 1024L) throw UpdateStorageFull()
                val current = openConnection(URL(release.apk.url))
                connection.set(current)
                try {
                    current.connectTimeout = 15_000
                    current.readTimeout = 20_000
                    // With redirects off, any 3xx status reaches the else branch below.
                    current.instanceFollowRedirects = false
                    current.useCaches = false
                    // Asking for no compression keeps byte counts aligned with the APK size and
                    // the range offsets.
                    current.setRequestProperty("Accept-Encoding", "identity")
                    if (offset > 0L) current.setRequestProperty("Range", "bytes=$offset-")
                    val response = current.responseCode
                    if (response >= 400) throw IOException("Update unavailable")
                    // A 200 response carries the whole file, so the part file is overwritten from
                    // zero. A 206 response needs an exact Content-Range: offset 1000 of 5000 bytes
                    // must read "bytes 1000-4999/5000".
                    val append = when (response) {
                        HttpURLConnection.HTTP_OK -> false.also { offset = 0L }
                        HttpURLConnection.HTTP_PARTIAL ->
                            if (current.getHeaderField("Content-Range") ==
                                "bytes $offset-${release.apk.bytes - 1}/${release.apk.bytes}"
                            ) true else throw InvalidUpdate()

                        else -> throw InvalidUpdate()
                    }
                    val mime = current.contentType?.substringBefore(';')?.trim()
                    if (mime !in setOf(
                            "application/vnd.android.package-archive",
                            "application/octet-stream",
                        )
                    ) throw InvalidUpdate()
                    // A length of -1 means unknown, which is accepted.
                    if (current.contentLengthLong >= 0 && current.contentLengthLong != release.apk.bytes - offset) {
                        throw InvalidUpdate()
                    }
                    currentCoroutineContext().ensureActive()
                    var downloaded = offset
                    var reported = offset
                    onProgress(downloaded)
                    current.inputStream.use { input ->
                        FileOutputStream(part, append).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloaded += read
                                // Stops a server that sends more bytes than the release declares.
                                if (downloaded > release.apk.bytes) throw InvalidUpdate()
                                output.write(buffer, 0, read)
                                // Progress is reported every 256 KiB and once on completion.
                                if (downloaded - reported >= 256L * 1024L || downloaded == release.apk.bytes) {
                                    reported = downloaded
                                    onProgress(downloaded)
                                }
                            }
                            if (downloaded != release.apk.bytes) throw IOException("Incomplete update")
                            // Flushes the data to storage before verification and the rename.
                            output.fd.sync()
                        }
                    }
                } finally {
                    // If detachConnection already took the connection, the reference is left
                    // alone.
                    connection.compareAndSet(current, null)
                    current.disconnect()
                }
            }
            currentCoroutineContext().ensureActive()
            onVerify()
            verifyBytes(part, release)
            verifyIdentity(part, release)
            currentCoroutineContext().ensureActive()
            // If the rename fails, the complete partial file is kept, so the next call skips the
            // download.
            if (!part.renameTo(target)) throw IOException("Cannot save update")
            target
        } catch (e: InvalidUpdate) {
            part.delete()
            target.delete()
            throw e
        } catch (_: IllegalArgumentException) {
            part.delete()
            target.delete()
            throw InvalidUpdate()
        }
    }
    // Hands the active connection to the caller and clears the reference.
    fun detachConnection() = connection.getAndSet(null)
}
