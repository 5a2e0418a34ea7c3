/*
 * Groups constant contact strings: a name, an account and a profile URL.
 */
package com.pridavio.monaura.core.domain

object ChinaProContact {
    const val NAME = "sample_contact"
    const val ACCOUNT = "000000000"
    const val PROFILE_URL = "https://social.example/user/profile/sample-contact"
}
