/*
 * Builds a settings intent: on API 33 and later the language page for packageName, otherwise the
 * device-wide locale settings.
 */
package com.pridavio.monaura

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

fun languageSettingsIntent(packageName: String) = if (Build.VERSION.SDK_INT >= 33) {
    Intent(
        Settings.ACTION_APP_LOCALE_SETTINGS,
        Uri.parse("package:$packageName"),
    )
} else {
    Intent(Settings.ACTION_LOCALE_SETTINGS)
}
