/*
 * Captures three Booleans, an action and three Strings, then on each invoke passes them to one
 * row-content function, together with the RowScope, Composer and Int it receives as Any?.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

class ReminderScreenKtExternalSyntheticLambda88(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val action: () -> kotlin.Unit,
    val firstText: String,
    val thirdFlag: Boolean,
    val secondText: String,
    val thirdText: String,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The captured fields go first, in constructor order, then the three arguments; a null or
     * wrongly typed argument throws at its cast.
     */
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = `$r8$lambda$znCBpcfM31jwM58OJHwkNS1LBQ8`(this.firstFlag, this.secondFlag, this.action, this.firstText, this.thirdFlag, this.secondText, this.thirdText, p1 as RowScope, p2 as Composer, (p3 as Int).toInt())
}
