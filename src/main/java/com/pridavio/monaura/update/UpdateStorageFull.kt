/*
 * IOException subtype that ChinaUpdateTransfer reports as a STORAGE failure.
 */
package com.pridavio.monaura.update

import java.io.IOException

internal class UpdateStorageFull : IOException()
