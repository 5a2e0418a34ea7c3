package com.pridavio.monaura

import android.content.Intent
import android.net.Uri

/**
 * Returns true if either intent launched. Launch failures, such as a missing app, are caught
 * rather than thrown.
 */
fun openChinaPurchaseContact(launch: (Intent) -> Unit): Boolean {
    // setPackage pins the link to one app, so launch throws when that app is absent and the web
    // page is tried instead.
    val securedProfile = runCatching {
        launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.xiaohongshu.com/user/profile/000000000000000000000000"))
                .setPackage("com.xingin.xhs"),
        )
    }.isSuccess
    if (securedProfile) return true

    // Fall back to the web purchase page when the app cannot be opened.
    val purchasePage = Uri.parse("https://www.app.example/zh/android-pro/")
    return runCatching { launch(Intent(Intent.ACTION_VIEW, purchasePage)) }.isSuccess
}
