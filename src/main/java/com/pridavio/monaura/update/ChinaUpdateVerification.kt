package com.pridavio.monaura.update

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.net.URI
import java.security.MessageDigest

/** Refuses, with IllegalArgumentException, an APK entry that is not http(s) or not a sized SHA-256. */
internal fun validateChinaArtifact(release: ChinaRelease) {
    val uri = URI(release.apk.url)
    require(uri.scheme in setOf("https", "http") && !uri.host.isNullOrBlank() && uri.userInfo == null)
    require(release.apk.bytes in 1..512L * 1024L * 1024L)
    require(release.apk.sha256.matches(Regex("[0-9a-f]{64}")))
}

/** Throws InvalidUpdate unless the file has the release's size and SHA-256. */
internal fun verifyBytes(file: File, release: ChinaRelease) {
    if (file.length() != release.apk.bytes) throw InvalidUpdate()
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    if (digest.digest().joinToString("") { "%02x".format(it) } != release.apk.sha256) throw InvalidUpdate()
}

/**
 * Throws InvalidUpdate unless the archive is this app's package at the release's version, newer
 * than the installed one, not debuggable, runnable here and signed by the installed app's signers.
 */
internal fun verifyChinaPackage(context: Context, file: File, release: ChinaRelease) {
    val manager = context.packageManager
    @Suppress("DEPRECATION")
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val archive = manager.getPackageArchiveInfo(file.path, flags)?.let(::packageIdentity) ?: throw InvalidUpdate()
    val installed = packageIdentity(manager.getPackageInfo(context.packageName, flags))
    if (archive.packageName != installed.packageName ||
        archive.versionCode != release.versionCode.toLong() ||
        archive.versionCode <= installed.versionCode ||
        archive.versionName != release.versionName ||
        archive.debuggable ||
        archive.minSdk > Build.VERSION.SDK_INT ||
        archive.signers.isEmpty() ||
        archive.signers != installed.signers
    ) throw InvalidUpdate()
}

private fun packageIdentity(info: PackageInfo): UpdatePackageIdentity {
    @Suppress("DEPRECATION")
    val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
        info.signingInfo?.apkContentsSigners
    } else {
        info.signatures
    }
    val application = info.applicationInfo
    return UpdatePackageIdentity(
        packageName = info.packageName,
        versionName = info.versionName,
        versionCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
        signers = signatures.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet(),
        debuggable = application != null && application.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        minSdk = application?.minSdkVersion ?: Int.MAX_VALUE,
    )
}
