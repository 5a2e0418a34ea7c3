/*
 * Writes and reads a framed backup file: a 37-byte header, then length-prefixed frames of one kind
 * byte plus payload, then a closing frame holding a SHA-256 over all earlier frames. Writer emits
 * the header in its constructor, takes frames through append, and must get finish before close;
 * read walks the same layout and hands each payload to a callback. With a password, a key is
 * derived by PBKDF2 and every frame is sealed with AES-GCM, with the frame index in both nonce and
 * associated data.
 */
package com.pridavio.monaura.core.database.backup

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object BackupEnvelope {
    /**
     * A frame body, kind byte included, is at most 1 MiB; the whole file is at most 4 GiB.
     */
    const val MAX_FRAME = 1_048_576
    const val MAX_FILE = 4_294_967_296L
    const val ITERATIONS = 600_000
    private val magic = "MONAURA1".toByteArray(Charsets.US_ASCII)

    class Writer(
        file: File,
        password: String?,
        salt: ByteArray? = null,
        prefix: ByteArray? = null,
    ) : Closeable {
        // Without a password, salt and prefix are zero-filled and the iteration field is 0, which
        // read requires of unencrypted files.
        private val salt = if (password == null) ByteArray(16) else salt ?: ByteArray(16).also(SecureRandom()::nextBytes)
        private val prefix = if (password == null) ByteArray(8) else prefix ?: ByteArray(8).also(SecureRandom()::nextBytes)
        // Layout: 8-byte magic, flag byte, 16-byte salt, 8-byte nonce prefix, 4-byte iteration
        // count, 37 bytes in all.
        private val header = magic + byteArrayOf(if (password == null) 0 else 1) + this.salt + this.prefix +
            u32(if (password == null) 0 else ITERATIONS)
        private val key: SecretKeySpec? = password?.let { key(it, this.salt) }
        private val digest = MessageDigest.getInstance("SHA-256")
        private val raw = FileOutputStream(file)
        private val output = DataOutputStream(BufferedOutputStream(raw))
        private var index = 0
        private var bytes = header.size.toLong()
        private var finished = false

        init {
            try {
                // The constructor never returns an object on failure, so the stream opened above
                // is closed here before rethrowing.
                require(this.salt.size == 16 && this.prefix.size == 8)
                output.write(header)
            } catch (e: Throwable) {
                raw.close(); throw e
            }
        }

        fun append(kind: Int, data: ByteArray) {
            check(!finished)
            // Kinds 0, 6 and 255 are refused here; 255 is the closing frame, and read rejects
            // kinds outside this set.
            require(kind in setOf(1, 2, 3, 4, 5, 7, 8, 9, 10, 11))
            val body = byteArrayOf(kind.toByte()) + data
            require(body.size <= MAX_FRAME && data.size <= MAX_FRAME) { "backup_limit" }
            // The digest covers each plaintext body with its 4-byte length, the same order read
            // recomputes.
            digest.update(u32(body.size)); digest.update(body); frame(body)
        }

        fun finish() {
            check(!finished)
            // Closing frame is 0xff plus the 32-byte digest, 33 bytes. A file closed without
            // finish lacks it, and read then fails at end of input.
            frame(byteArrayOf(0xff.toByte()) + digest.digest())
            output.flush(); raw.fd.sync(); finished = true
        }

        private fun frame(body: ByteArray) {
            // One million frames, closing frame included, is also the most read will scan.
            require(index < 1_000_000) { "backup_limit" }
            val value = key?.let { key ->
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    // Nonce is the 8-byte prefix plus the 4-byte index, so frames never share a
                    // nonce under one key; header and index in the AAD make reordered, copied or
                    // header-altered frames fail decryption.
                    init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, prefix + u32(index)))
                    updateAAD(header + u32(index))
                }.doFinal(body)
            } ?: body
            // Each frame costs 4 length bytes plus the stored value, which when encrypted is the
            // body plus a 16-byte tag: a 10-byte body costs 30 bytes.
            bytes += value.size + 4L; require(bytes <= MAX_FILE) { "backup_limit" }
            output.writeInt(value.size); output.write(value); index += 1
        }

        override fun close() = output.close()
    }

    fun read(file: File, password: String?, consume: (kind: Int, data: ByteArray) -> Unit) {
        // 74 is the smallest possible file: 37 header bytes, a 4-byte length and the 33-byte
        // closing frame.
        val size = file.length(); require(74L <= size && size <= MAX_FILE) { "backup_limit" }
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            val header = ByteArray(37).also(input::readFully)
            require(header.copyOfRange(0, 8).contentEquals(magic)) { "backup_version" }
            val encrypted = header[8].toInt()
            // The iteration count must equal the constant exactly; any other count is refused, not
            // derived.
            require(encrypted in 0..1 && number(header.copyOfRange(33, 37)) == if (encrypted == 1) ITERATIONS else 0) { "backup_version" }
            if (encrypted != 1) require(header.copyOfRange(9, 33).all { it == 0.toByte() }) { "backup_invalid" }
            if (encrypted == 1) require(password != null) { "backup_password_required" }
            val key = if (encrypted == 1) key(password!!, header.copyOfRange(9, 25)) else null
            val digest = MessageDigest.getInstance("SHA-256")
            repeat(1_000_000) { index ->
                val length = input.readInt()
                // Encrypted frames carry the 16-byte GCM tag, so the stored length may reach
                // MAX_FRAME + 16.
                require(length in 1..MAX_FRAME + if (encrypted == 1) 16 else 0) { "backup_limit" }
                var body = ByteArray(length).also(input::readFully)
                key?.let { key ->
                    body = try {
                        Cipher.getInstance("AES/GCM/NoPadding").apply {
                            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, header.copyOfRange(25, 33) + u32(index)))
                            updateAAD(header + u32(index))
                        }.doFinal(body)
                    } catch (e: Exception) {
                        // Any decryption failure, a wrong password included, surfaces as
                        // backup_authentication.
                        throw IOException("backup_authentication", e)
                    }
                }
                require(body.isNotEmpty()) { "backup_invalid" }; val kind = body[0].toInt() and 0xff
                // The closing frame carries the SHA-256 of all preceding frames and must end the file.
                if (kind == 255) {
                    // input.read() == -1 rejects any bytes after the closing frame.
                    require(body.size == 33 && MessageDigest.isEqual(body.copyOfRange(1, 33), digest.digest()) && input.read() == -1) { "backup_invalid" }
                    return
                }
                require(kind in setOf(1, 2, 3, 4, 5, 7, 8, 9, 10, 11) && body.size <= MAX_FRAME) { "backup_invalid" }
                digest.update(u32(body.size)); digest.update(body)
                // Payloads reach consume before the closing digest is checked, so callers should
                // treat them as provisional until read returns.
                consume(kind, body.copyOfRange(1, body.size))
            }
            error("backup_limit")
        }
    }

    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        // NFC makes composed and decomposed forms of one password derive the same key.
        val normalized = Normalizer.normalize(password, Normalizer.Form.NFC)
        require(normalized.toByteArray().size <= 1024) { "backup_limit" }
        val material = PBEKeySpec(normalized.toCharArray(), salt, ITERATIONS, 256)
        try {
            // The 256-bit PBKDF2 output is the AES key; the finally wipes the spec's password copy
            // even if derivation throws.
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(material).encoded, "AES")
        } finally { material.clearPassword() }
    }

    /**
     * Big-endian decode: bytes 00 09 27 C0 give 600000.
     */
    private fun number(bytes: ByteArray) = bytes.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }
    /**
     * Big-endian encode of all 32 bits: u32(1) is 00 00 00 01.
     */
    fun u32(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())
}
