@file:JvmName("SubjectSegmentationServiceKt")

package com.pridavio.monaura

import android.content.Context
import java.io.File

/** Cache folder holding the input handed to the isolator and the png it writes. */
internal fun subjectFolder(context: Context): File =
    File(context.cacheDir, "subject_isolation").apply { mkdirs() }

/**
 * Message what codes: ISOLATE is the request, and DONE or FAILED is the reply. Both sides must use
 * the same values.
 */
internal const val ISOLATE = 1

internal const val DONE = 2

internal const val FAILED = 3

/**
 * Bundle key carrying the request id.
 */
internal const val KEY_ID = "id"
