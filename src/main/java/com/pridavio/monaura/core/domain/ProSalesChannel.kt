/*
 * Enumerates the two sales channels a purchase state can name.
 */
package com.pridavio.monaura.core.domain

enum class ProSalesChannel {
    GOOGLE_PLAY,
    CHINA_CODE,
}
