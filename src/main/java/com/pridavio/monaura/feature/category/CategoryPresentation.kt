/*
 * Lists the two presentation styles for a category: navigation and modal.
 */
package com.pridavio.monaura.feature.category

enum class CategoryPresentation {
    NAVIGATION,
    MODAL,
}
