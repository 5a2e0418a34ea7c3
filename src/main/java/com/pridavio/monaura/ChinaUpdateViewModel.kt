/*
 * Sets up the in-app update flow. A ChinaUpdateTransfer wraps a downloader that keeps APKs under
 * the app cache directory and checks each one against its release with verifyChinaPackage. A
 * ChinaUpdateChecker fetches the release on the IO dispatcher. Both get viewModelScope, whose
 * coroutines are cancelled when the view model is cleared.
 */
package com.pridavio.monaura

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridavio.monaura.update.ChinaApkDownloader
import com.pridavio.monaura.update.ChinaRelease
import com.pridavio.monaura.update.ChinaUpdateChecker
import com.pridavio.monaura.update.ChinaUpdateTransfer
import com.pridavio.monaura.update.UpdatePreferences
import com.pridavio.monaura.update.fetchChinaRelease
import com.pridavio.monaura.update.verifyChinaPackage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChinaUpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A private file backs the checker's preferences, and a missing key reads as 0.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("china_app_updates", Context.MODE_PRIVATE)

    val transfer = ChinaUpdateTransfer(
        scope = viewModelScope,
        downloader = ChinaApkDownloader(
            directory = File(application.cacheDir, "china_updates"),
            verifyIdentity = { apk: File, release: ChinaRelease -> verifyChinaPackage(application, apk, release) },
        ),
    )

    val checker = ChinaUpdateChecker(
        scope = viewModelScope,
        preferences = object : UpdatePreferences {
            override var lastAttempt: Long
                get() = prefs.getLong("last_attempt", 0)
                set(value) {
                    // edit defaults to apply, so the write reaches disk asynchronously while later
                    // reads see the new value at once.
                    prefs.edit { putLong("last_attempt", value) }
                }
            // The snooze version and its end time are stored under separate keys, each written on
            // its own.
            override var snoozedVersion: Int
                get() = prefs.getInt("snoozed_version", 0)
                set(value) {
                    prefs.edit { putInt("snoozed_version", value) }
                }
            override var snoozedUntil: Long
                get() = prefs.getLong("snoozed_until", 0)
                set(value) {
                    prefs.edit { putLong("snoozed_until", value) }
                }
        },
        installedVersion = 17,
        sdk = Build.VERSION.SDK_INT,
        fetch = { withContext(Dispatchers.IO) { fetchChinaRelease() } },
    )
}
