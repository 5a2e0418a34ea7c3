/*
 * Reasons a failed transfer carries; unclassified exceptions map to NETWORK.
 */
package com.pridavio.monaura.update

enum class UpdateDownloadFailure { NETWORK, STORAGE, INVALID_PACKAGE }
