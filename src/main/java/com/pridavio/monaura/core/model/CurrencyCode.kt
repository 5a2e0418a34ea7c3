/*
 * Lists supported currency codes with the number of minor-unit decimal digits each uses, such as 2
 * for USD and 0 for JPY.
 */
package com.pridavio.monaura.core.model

enum class CurrencyCode(val minorUnitScale: Int) {
    CNY(2),
    USD(2),
    EUR(2),
    JPY(0),
    KRW(0),
    HKD(2),
    MOP(2),
    THB(2),
    TWD(2),
    SGD(2),
    GBP(2),
    AUD(2),
    MYR(2),
    CAD(2),
    VND(0),
    CHF(2),
    INR(2),
    PHP(2),
    EGP(2),
    MXN(2),
    BRL(2),
    IDR(2),
    NZD(2),
    AED(2),
    SAR(2),
    SEK(2),
    NOK(2),
    DKK(2),
    PLN(2)
}
