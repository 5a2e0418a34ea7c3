/*
 * Wraps a cause in an exception with the fixed message backup_recovery_required.
 */
package com.pridavio.monaura.core.domain

class BackupRecoveryRequiredException(cause: Throwable) : Exception("backup_recovery_required", cause)
