/*
 * Function value that is true only when its argument is an Activity.
 */
package com.pridavio.monaura.feature.main.earnings

import android.app.Activity

internal val isActivity = fun(value: Any?): Boolean = value is Activity
