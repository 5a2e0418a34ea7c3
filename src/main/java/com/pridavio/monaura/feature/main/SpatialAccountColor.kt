/*
 * Maps a MainAccount to its color string as a reusable function object.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.MainAccount

private object SpatialAccountColor : (MainAccount) -> String {
    override fun invoke(account: MainAccount) = account.color
}
