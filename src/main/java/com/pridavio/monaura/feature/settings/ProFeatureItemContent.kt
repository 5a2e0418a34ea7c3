/*
 * Draws one comparison row by index, passing the shared upcoming flag and size choice to
 * FeatureRow.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Renders one feature row of the comparison list. */
class ProFeatureItemContent(private val items: List<Any>, private val large: Boolean, private val upcoming: MutableState<Boolean>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The cast throws unless every index passed here holds a ProFeature.
    val feature = items[index] as ProFeature
    FeatureRow(feature, upcoming.value, large)
  }
}
