/*
 * One paywall comparison row: string-resource name, free and pro tier values, optional platform
 * label resource.
 */
package com.pridavio.monaura.feature.settings

import androidx.annotation.StringRes

data class ProFeature(
  val id: String,
  @param:StringRes val name: Int,
  val free: ProValue,
  val pro: ProValue,
  @param:StringRes val platform: Int? = null
)
