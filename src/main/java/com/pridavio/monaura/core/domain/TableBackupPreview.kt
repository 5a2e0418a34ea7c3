package com.pridavio.monaura.core.domain

/** Preview of a prepared table backup, identified by [token]. */
data class TableBackupPreview(
    val token: String,
    val createdAt: String,
    val platform: String,
    val counts: Map<String, Int>,
    val includesExtras: Boolean = false,
    val resourceCount: Int = 0,
    val report: BackupReport = BackupReport(),
)
