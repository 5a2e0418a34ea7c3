/*
 * Immutable value holding package name, version, signers, debuggable flag and minimum SDK.
 */
package com.pridavio.monaura.update

internal data class UpdatePackageIdentity(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val signers: Set<String>,
    val debuggable: Boolean,
    val minSdk: Int,
)
