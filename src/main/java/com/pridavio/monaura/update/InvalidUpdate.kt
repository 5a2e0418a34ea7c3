/*
 * IOException subtype that ChinaUpdateTransfer reports as an INVALID_PACKAGE failure.
 */
package com.pridavio.monaura.update

import java.io.IOException

internal class InvalidUpdate : IOException()
