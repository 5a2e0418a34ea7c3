/*
 * Lists the online catalogs; each route is the path segment used in catalog page URLs and icon
 * file paths.
 */
package com.pridavio.monaura.core.designsystem

/**
 * 在线卡面与图标目录，route 为对应的路径段。
 * 分类/账户图标属于图标库，其余为卡面目录。
 */
enum class OnlineCardCoverCatalog(val route: String) {
    ACCOUNT("card-covers"),
    BUDGET("budget-covers"),
    CATEGORY_ICONS("category-icons"),
    ACCOUNT_ICONS("account-icons");

    /**
     * ACCOUNT and BUDGET are not icon libraries, so isOriginal checks them with the cover path
     * rule.
     */
    val isIconLibrary: Boolean get() = this == CATEGORY_ICONS || this == ACCOUNT_ICONS
}
