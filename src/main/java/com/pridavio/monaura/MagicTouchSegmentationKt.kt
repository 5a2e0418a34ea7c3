/*
 * Top-level factory for a CurrencySubjectProcessor; JvmName sets the class name that Java callers
 * see.
 */
@file:JvmName("MagicTouchSegmentationKt")

package com.pridavio.monaura

import android.content.Context
import com.pridavio.monaura.feature.customcurrency.CurrencySubjectProcessor

fun createCurrencySubjectProcessor(context: Context): CurrencySubjectProcessor =
    IsolatedCurrencySubjectProcessor(context)
