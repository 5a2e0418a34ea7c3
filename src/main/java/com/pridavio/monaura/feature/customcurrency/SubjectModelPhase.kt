/*
 * Names six phases of a subject model; the private enum is visible only inside this file.
 */
package com.pridavio.monaura.feature.customcurrency

private enum class SubjectModelPhase {
    CHECKING,
    DOWNLOADING,
    DOWNLOAD_REQUIRED,
    UNAVAILABLE,
    READY,
    FAILED,
}
