package com.pridavio.monaura

import android.app.Activity
import android.content.Context
import com.pridavio.monaura.license.FileLicenseStore
import com.pridavio.monaura.license.HttpLicenseApi
import com.pridavio.monaura.license.InstallCredentials
import com.pridavio.monaura.license.KeystoreInstallCredentials
import com.pridavio.monaura.license.LicenseApi
import com.pridavio.monaura.license.LicenseStore
import com.pridavio.monaura.license.LicenseVerifier
import com.pridavio.monaura.license.licenseDirectory

/**
 * Credentials and store share one license directory, so both read and write the same place.
 */
fun createPurchaseProvider(context: Context): PurchaseProvider {
    val directory = context.licenseDirectory()
    // License checks are tied to this app's package name and the production channel.
    val verifier = LicenseVerifier(
        publicKeyBase64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmQmFrZncL7jc33pVovsCcjsn+nq/YhrQbq3idUBZ9adC/HzMq5ZOQzasjm3WMOb/jBqHYAYe9+DZvkalPVOQTw==",
        packageName = context.packageName,
        releaseChannel = "production",
    )
    // Only talk to the license server when it is set and the verifier has a key.
    // The setting monaura.license.url points the app at another licence server, e.g. a stand-in.
    val baseUrl = System.getProperty("monaura.license.url", "https://license.app.example")
        .takeIf { it.isNotBlank() && verifier.configured }
    // A null api gives the provider no server access. The verifier, credentials and local store
    // are still wired in.
    return ChinaLicenseProvider(
        api = baseUrl?.let { HttpLicenseApi(it) },
        verifier = verifier,
        credentials = KeystoreInstallCredentials(directory),
        store = FileLicenseStore(directory),
        openGuide = { activity: Activity -> openChinaPurchaseContact(activity::startActivity) },
    )
}
