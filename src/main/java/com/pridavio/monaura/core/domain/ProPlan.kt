/*
 * Membership plans. ProMembership treats every plan except LIFETIME as a subscription by default.
 */
package com.pridavio.monaura.core.domain

enum class ProPlan { MONTHLY, ANNUAL, LIFETIME }
