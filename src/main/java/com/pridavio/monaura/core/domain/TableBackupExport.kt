/*
 * Bundles a backup File together with its BackupReport.
 */
package com.pridavio.monaura.core.domain

import java.io.File

data class TableBackupExport(
    val file: File,
    val report: BackupReport,
)
