package com.pridavio.monaura.license

object LicenseCode {
    /** Upper-case code without spaces or dashes, or null when it cannot be a code. */
    fun normalize(code: String): String? =
        code.filterNot { it.isWhitespace() || it == '-' }.uppercase()
            .takeIf { it.matches(Regex("[0-9A-Z]{16,64}")) }
}
