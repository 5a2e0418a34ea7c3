/*
 * Describes one release: its version, minimum SDK, notes per language and APK.
 */
package com.pridavio.monaura.update

data class ChinaRelease(
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val notes: Map<String, String>,
    val apk: ChinaApk,
) {
    /**
     * If no notes exist for the mapped language, the English notes are used; getValue throws if
     * "en" is absent.
     */
    fun notesFor(language: String): String =
        notes[websiteLanguage(language)] ?: notes.getValue("en")
}
