package com.pridavio.monaura.widgets

/** One option of a widget picker: the stored id and the label shown. */
data class WidgetChoice(val id: String, val name: String)
