/*
 * Holds a fixed tree of default categories and turns stored category and account names into
 * display text for a language. Each category is found by its identifier in a flat list. Children
 * point at a parent through parentIdentifier, and the tree is at most two levels deep.
 * categoryName and accountName both check whether the language resolves to "zh-Hans". If it does,
 * they return a Chinese name held here; otherwise they ask SystemDefaultTranslations, and anything
 * not recognized keeps the name the caller passed in.
 */
package com.pridavio.monaura.core.domain

/**
 * As a Kotlin object there is one shared instance, and the list is built once on first access.
 */
object SystemDefaultCatalog {
    /**
     * Identifiers are unique and extend the parent's identifier with a dot, e.g.
     * "expense.food.lunch" under "expense.food". Display names are not unique ("Other" exists
     * under both expense and income), so look-ups must use the identifier. order counts from 0
     * within each sibling group: top-level expense runs 0–7, top-level income 0–5, and each
     * parent's children restart at 0. kind is "expense", "income", "transfer" or "balanceChange",
     * a child always shares its parent's kind, and parents are listed before their children.
     */
    val categories: List<SystemCategoryDefinition> = listOf(
        SystemCategoryDefinition("expense.food", "Food & Dining", "餐饮", "fork.knife", "expense", null, 0),
        SystemCategoryDefinition("expense.transportation", "Transportation", "交通", "car", "expense", null, 1),
        SystemCategoryDefinition("expense.shopping", "Shopping", "购物", "bag", "expense", null, 2),
        SystemCategoryDefinition("expense.entertainment", "Entertainment", "娱乐", "gamecontroller", "expense", null, 3),
        SystemCategoryDefinition("expense.healthcare", "Healthcare", "医疗", "cross.case", "expense", null, 4),
        SystemCategoryDefinition("expense.education", "Education", "教育", "book", "expense", null, 5),
        SystemCategoryDefinition("expense.housing", "Housing", "住房", "house", "expense", null, 6),
        SystemCategoryDefinition("expense.other", "Other", "其他", "ellipsis.circle", "expense", null, 7),
        SystemCategoryDefinition("expense.food.breakfast", "Breakfast", "早餐", "cup.and.saucer", "expense", "expense.food", 0),
        SystemCategoryDefinition("expense.food.lunch", "Lunch", "午餐", "takeoutbag.and.cup.and.straw", "expense", "expense.food", 1),
        SystemCategoryDefinition("expense.food.dinner", "Dinner", "晚餐", "fork.knife.circle", "expense", "expense.food", 2),
        SystemCategoryDefinition("expense.food.snacks", "Snacks", "零食", "birthday.cake", "expense", "expense.food", 3),
        SystemCategoryDefinition("expense.transportation.taxi", "Taxi", "打车", "car.circle", "expense", "expense.transportation", 0),
        SystemCategoryDefinition("expense.transportation.subway", "Subway", "地铁", "tram", "expense", "expense.transportation", 1),
        SystemCategoryDefinition("expense.transportation.bus", "Bus", "公交", "bus", "expense", "expense.transportation", 2),
        SystemCategoryDefinition("expense.transportation.fuel", "Fuel", "加油", "fuelpump", "expense", "expense.transportation", 3),
        SystemCategoryDefinition("expense.shopping.clothing", "Clothing", "服装", "tshirt", "expense", "expense.shopping", 0),
        SystemCategoryDefinition("expense.shopping.electronics", "Electronics", "数码", "iphone", "expense", "expense.shopping", 1),
        SystemCategoryDefinition("expense.shopping.household-supplies", "Household Supplies", "日用品", "basket", "expense", "expense.shopping", 2),
        SystemCategoryDefinition("expense.entertainment.movies", "Movies", "电影", "tv", "expense", "expense.entertainment", 0),
        SystemCategoryDefinition("expense.entertainment.games", "Games", "游戏", "gamecontroller.fill", "expense", "expense.entertainment", 1),
        SystemCategoryDefinition("expense.entertainment.fitness", "Fitness", "运动", "figure.run", "expense", "expense.entertainment", 2),
        SystemCategoryDefinition("expense.healthcare.checkups", "Checkups", "体检", "stethoscope", "expense", "expense.healthcare", 0),
        SystemCategoryDefinition("expense.healthcare.medication", "Medication", "买药", "pills", "expense", "expense.healthcare", 1),
        SystemCategoryDefinition("expense.healthcare.treatment", "Treatment", "治疗", "cross.case.fill", "expense", "expense.healthcare", 2),
        SystemCategoryDefinition("expense.education.tuition", "Tuition", "学费", "graduationcap", "expense", "expense.education", 0),
        SystemCategoryDefinition("expense.education.books", "Books", "书籍", "book.fill", "expense", "expense.education", 1),
        SystemCategoryDefinition("expense.education.training", "Training", "培训", "person.fill.checkmark", "expense", "expense.education", 2),
        SystemCategoryDefinition("expense.housing.rent", "Rent", "房租", "house.fill", "expense", "expense.housing", 0),
        SystemCategoryDefinition("expense.housing.utilities", "Utilities", "水电费", "bolt.fill", "expense", "expense.housing", 1),
        SystemCategoryDefinition("expense.housing.repairs", "Repairs", "维修", "wrench.fill", "expense", "expense.housing", 2),
        SystemCategoryDefinition("expense.other.miscellaneous", "Miscellaneous", "杂项", "questionmark.circle.fill", "expense", "expense.other", 0),
        SystemCategoryDefinition("expense.other.emergency", "Emergency", "应急", "exclamationmark.triangle.fill", "expense", "expense.other", 1),
        SystemCategoryDefinition("income.salary", "Salary", "工资", "briefcase.fill", "income", null, 0),
        SystemCategoryDefinition("income.bonus", "Bonus", "奖金", "gift", "income", null, 1),
        SystemCategoryDefinition("income.investments", "Investments", "投资", "chart.line.uptrend.xyaxis", "income", null, 2),
        SystemCategoryDefinition("income.freelance", "Freelance", "兼职", "briefcase", "income", null, 3),
        SystemCategoryDefinition("income.gifts", "Gifts", "礼金", "envelope", "income", null, 4),
        SystemCategoryDefinition("income.other", "Other", "其他", "ellipsis.circle", "income", null, 5),
        SystemCategoryDefinition("income.salary.base", "Base Salary", "基本工资", "creditcard", "income", "income.salary", 0),
        SystemCategoryDefinition("income.salary.overtime", "Overtime", "加班费", "clock", "income", "income.salary", 1),
        SystemCategoryDefinition("income.salary.allowance", "Allowance", "津贴", "plus.circle", "income", "income.salary", 2),
        SystemCategoryDefinition("income.bonus.year-end", "Year-end Bonus", "年终奖", "star.circle", "income", "income.bonus", 0),
        SystemCategoryDefinition("income.bonus.performance", "Performance Bonus", "绩效奖", "trophy", "income", "income.bonus", 1),
        SystemCategoryDefinition("income.investments.stocks", "Stocks", "股票", "chart.bar", "income", "income.investments", 0),
        SystemCategoryDefinition("income.investments.funds", "Funds", "基金", "chart.pie", "income", "income.investments", 1),
        SystemCategoryDefinition("income.investments.interest", "Interest", "利息", "percent", "income", "income.investments", 2),
        SystemCategoryDefinition("income.freelance.work", "Freelance Work", "自由职业", "person.crop.circle", "income", "income.freelance", 0),
        SystemCategoryDefinition("income.freelance.tutoring", "Tutoring", "家教", "square.and.pencil", "income", "income.freelance", 1),
        SystemCategoryDefinition("income.freelance.consulting", "Consulting", "咨询", "bubble.left.and.bubble.right", "income", "income.freelance", 2),
        SystemCategoryDefinition("income.gifts.wedding", "Wedding Gifts", "婚礼礼金", "heart.fill", "income", "income.gifts", 0),
        SystemCategoryDefinition("income.gifts.birthday", "Birthday Gifts", "生日礼金", "gift.fill", "income", "income.gifts", 1),
        SystemCategoryDefinition("income.gifts.holiday", "Holiday Gifts", "节日礼金", "star.fill", "income", "income.gifts", 2),
        SystemCategoryDefinition("income.other.refunds", "Refunds", "退款", "arrow.uturn.left.circle", "income", "income.other", 0),
        SystemCategoryDefinition("income.other.prizes", "Prizes", "中奖", "trophy.fill", "income", "income.other", 1),
        SystemCategoryDefinition("income.other.other-income", "Other Income", "其他收入", "questionmark.circle.fill", "income", "income.other", 2),
        SystemCategoryDefinition("transfer", "Transfer", "转账", "arrow.left.arrow.right.circle.fill", "transfer", null, 0),
        SystemCategoryDefinition("balance-adjustment", "Balance Adjustment", "余额调整", "plus.minus.circle.fill", "balanceChange", null, 0),
        SystemCategoryDefinition("balance-adjustment.increase", "Balance Increase", "余额增加", "plus.circle.fill", "balanceChange", "balance-adjustment", 0),
        SystemCategoryDefinition("balance-adjustment.decrease", "Balance Decrease", "余额减少", "minus.circle.fill", "balanceChange", "balance-adjustment", 1),
    )

    /**
     * Returns the display name for a category row; a matching catalog entry wins, otherwise
     * storedName comes back unchanged. Example: ("expense.food", "Meals", lang) gives "餐饮" when
     * lang resolves to "zh-Hans". For other languages it gives the translation of "Food & Dining",
     * or "Meals" if no translation is found.
     */
    fun categoryName(identifier: String?, storedName: String, language: String): String {
        // A linear scan on every call; a null or unknown identifier matches nothing, since every
        // catalog identifier is non-null, so such rows keep storedName.
        val definition = categories.firstOrNull { it.identifier == identifier } ?: return storedName
        // The Chinese text comes from the definition, not from SystemDefaultTranslations, so
        // editing chineseName is what changes the zh-Hans name.
        return if (AppLanguages.resolve(language) == "zh-Hans") {
            definition.chineseName
        } else {
            // The English name is the lookup key for the translation, so renaming an entry's name
            // changes which translation is found. A null result falls back to storedName, not to
            // the English name.
            SystemDefaultTranslations.text(definition.name, language) ?: storedName
        }
    }

    /**
     * Unlike categoryName this consults no catalog entry: only the two cash identifiers are
     * localized, and every other account, including one with a null identifier, shows storedName.
     */
    fun accountName(identifier: String?, storedName: String, language: String): String {
        // Both "account.cash" and "cash" count as the cash account, and storedName is ignored for
        // them, e.g. ("cash", "Wallet", lang) does not use "Wallet".
        return if (identifier in setOf("account.cash", "cash")) {
            // zh-Hans gets a fixed literal, the same way categoryName uses chineseName.
            if (AppLanguages.resolve(language) == "zh-Hans") {
                "现金"
            } else {
                // Other languages get the translation keyed by the English word "Cash".
                SystemDefaultTranslations.text("Cash", language)
            }
        } else {
            // Non-cash accounts are returned as stored, whatever the language.
            storedName
        }
    }
}
