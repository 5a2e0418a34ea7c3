package com.pridavio.monaura.feature.history

// Every history row shares a single content type.
class IndexedItemContentType(
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        // One shared type means any history row's slot can be reused for another.
        return "history-transaction"
    }
}
