package com.pridavio.monaura.update

/** The APK a release feed names: where to fetch it, its size and its lowercase hex SHA-256. */
data class ChinaApk(
    val url: String,
    val bytes: Long,
    val sha256: String,
)
