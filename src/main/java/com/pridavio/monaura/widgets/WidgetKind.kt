/*
 * The four widget types; WidgetHostLayout uses them to pick small or large layouts.
 */
package com.pridavio.monaura.widgets

enum class WidgetKind { SUMMARY, BUDGET, CALENDAR, KEYPAD }
