/*
 * Names four CSV tasks: reading a file, saving a template, importing and exporting.
 */
package com.pridavio.monaura.feature.settings

enum class CsvOperation {
    READ_FILE,
    SAVE_TEMPLATE,
    IMPORT,
    EXPORT,
}
