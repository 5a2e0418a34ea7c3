/*
 * An internal FileProvider subclass with an empty body, so it keeps the library's behaviour.
 */
package com.pridavio.monaura

import androidx.core.content.FileProvider

internal class ChinaUpdateFileProvider : FileProvider()
