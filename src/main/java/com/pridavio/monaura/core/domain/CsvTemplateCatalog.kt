/*
 * Supplies everything needed to write a localized CSV template. The list of canonical column keys
 * fixes the field order. For each supported language, keyed by language tag, there is a set of
 * header labels and two sample data rows, one income and one expense. A language's header labels
 * line up with the canonical keys one to one. The sample rows leave out the date and start at the
 * type column. Code that writes a template pairs these lists by position. Adding or reordering a
 * column therefore means editing the key list and every language entry together, or labels and
 * values will land under the wrong column.
 */
package com.pridavio.monaura.core.domain

object CsvTemplateCatalog {
    /**
     * Canonical keys in file order. Every headers list below has the same eight entries in this
     * order, so headers[i] labels columns[i]; for example, "Montant" labels "amount" in fr.
     */
    val columns = listOf("date", "type", "amount", "category", "subcategory", "account", "note", "currency")

    /**
     * Each sample row has seven values and no date, so value i belongs to columns[i + 1]. For
     * example, income[1] = "100.00" is the amount and income[6] is the currency. Income samples
     * leave the subcategory empty. Amounts use a dot as the decimal separator in every language.
     * The currency is CNY for both Chinese scripts and USD for all other languages.
     */
    val localizations = mapOf(
        "en" to CsvTemplateTerms(
            headers = listOf("Date", "Type", "Amount", "Category", "Subcategory", "Account", "Note", "Currency"),
            income = listOf("income", "100.00", "Salary", "", "My Account", "Salary income", "USD"),
            expense = listOf("expense", "50.00", "Food", "Lunch", "My Account", "Lunch", "USD")
        ),
        "zh-Hans" to CsvTemplateTerms(
            headers = listOf("日期", "类型", "金额", "分类", "子分类", "账户", "备注", "货币"),
            income = listOf("收入", "100.00", "工资", "", "我的账户", "工资收入", "CNY"),
            expense = listOf("支出", "50.00", "餐饮", "午餐", "我的账户", "午餐费用", "CNY")
        ),
        "zh-Hant" to CsvTemplateTerms(
            headers = listOf("日期", "類型", "金額", "分類", "子分類", "帳戶", "備註", "貨幣"),
            income = listOf("收入", "100.00", "薪資", "", "我的帳戶", "薪資收入", "CNY"),
            expense = listOf("支出", "50.00", "餐飲", "午餐", "我的帳戶", "午餐費用", "CNY")
        ),
        "es" to CsvTemplateTerms(
            headers = listOf("Fecha", "Tipo", "Importe", "Categoría", "Subcategoría", "Cuenta", "Nota", "Moneda"),
            income = listOf("Ingreso", "100.00", "Sueldo", "", "Mi cuenta", "Ingreso de sueldo", "USD"),
            expense = listOf("Gasto", "50.00", "Comida", "Almuerzo", "Mi cuenta", "Almuerzo", "USD")
        ),
        "fr" to CsvTemplateTerms(
            headers = listOf("Date", "Type", "Montant", "Catégorie", "Sous-catégorie", "Compte", "Note", "Devise"),
            income = listOf("Revenu", "100.00", "Salaire", "", "Mon compte", "Versement du salaire", "USD"),
            expense = listOf("Dépense", "50.00", "Alimentation", "Déjeuner", "Mon compte", "Déjeuner", "USD")
        ),
        "pt-BR" to CsvTemplateTerms(
            headers = listOf("Data", "Tipo", "Valor", "Categoria", "Subcategoria", "Conta", "Nota", "Moeda"),
            income = listOf("Receita", "100.00", "Salário", "", "Minha conta", "Recebimento de salário", "USD"),
            expense = listOf("Despesa", "50.00", "Alimentação", "Almoço", "Minha conta", "Almoço", "USD")
        ),
        "id" to CsvTemplateTerms(
            headers = listOf("Tanggal", "Jenis", "Jumlah", "Kategori", "Subkategori", "Rekening", "Catatan", "Mata Uang"),
            income = listOf("Pemasukan", "100.00", "Gaji", "", "Rekening Saya", "Penerimaan gaji", "USD"),
            expense = listOf("Pengeluaran", "50.00", "Makanan", "Makan siang", "Rekening Saya", "Makan siang", "USD")
        ),
        "ko" to CsvTemplateTerms(
            headers = listOf("날짜", "유형", "금액", "카테고리", "하위 카테고리", "계좌", "메모", "통화"),
            income = listOf("수입", "100.00", "급여", "", "내 계좌", "급여 입금", "USD"),
            expense = listOf("지출", "50.00", "식비", "점심", "내 계좌", "점심 식사", "USD")
        ),
        "ja" to CsvTemplateTerms(
            headers = listOf("日付", "種類", "金額", "カテゴリ", "サブカテゴリ", "口座", "メモ", "通貨"),
            income = listOf("収入", "100.00", "給与", "", "マイ口座", "給与振込", "USD"),
            expense = listOf("支出", "50.00", "食費", "昼食", "マイ口座", "昼食代", "USD")
        )
    )
}
