/*
 * Widget receiver that inherits all broadcast handling from MonauraWidgetProvider unchanged.
 */
package com.pridavio.monaura.widgets

class CalendarWidgetProvider : MonauraWidgetProvider()
