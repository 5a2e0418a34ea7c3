/*
 * Turns text read from a payment screenshot, optionally with per-line regions and their bounds,
 * into a ScreenshotDraft with amount, currency, kind, merchant note and timestamp. parse splits
 * the text into lines and scores every number on each line using keyword lists (totals, paid,
 * excluded) and layout signals from region bounds. It hands the resulting candidates to
 * ScreenshotAmountSelection.choose. Keyword tests go through TextMatcher, which folds case, width
 * and accents and caches folded strings per instance. category and account separately map the same
 * kind of text onto caller-supplied options, returning an id only when one best match stands out.
 */
package com.pridavio.monaura.screenshot

import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.text.Normalizer
import java.time.Instant

internal object ScreenshotParser {
    /**
     * Used after NFD decomposition to strip the accent marks split off from their base letters.
     */
    private val combiningMarks = Regex("\\p{M}+")

    /**
     * NFKC first unifies full-width and compatibility forms, then NFD separates accents so
     * combiningMarks can remove them; the right single quote becomes an apostrophe before
     * lowercasing. For example "Café" folds to "cafe" and full-width "ＴＯＴＡＬ" to "total".
     */
    private fun folded(value: String): String = Normalizer.normalize(
        Normalizer.normalize(value, Normalizer.Form.NFKC),
        Normalizer.Form.NFD,
    ).replace(combiningMarks, "").replace('\u2019', '\'').lowercase()

    /**
     * Caches folded forms keyed by the raw string, so one instance reused across many checks folds
     * each phrase and line once; the HashMap has no eviction and grows with the distinct strings
     * one instance sees.
     */
    internal class TextMatcher {
        private val foldedValues = HashMap<String, String>()

        // An empty folded phrase never matches. Phrases with no a-z letters after folding, such as
        // Chinese, Japanese or Korean ones, use a plain substring test.
        fun contains(text: String, phrase: String): Boolean {
            fun fold(value: String) = foldedValues.getOrPut(value) { folded(value) }
            val foldedPhrase = fold(phrase)
            val foldedText = fold(text)
            if (foldedPhrase.isEmpty()) return false
            // Latin phrases must match on word boundaries; other scripts match anywhere.
            if (foldedPhrase.any { it in 'a'..'z' }) {
                // Every occurrence is tried, because an early one may fail the boundary test:
                // "total" in "subtotal total" fails at index 3 (the preceding 'b' is a letter) and
                // succeeds at index 9.
                var index = foldedText.indexOf(foldedPhrase)
                while (index >= 0) {
                    val end = index + foldedPhrase.length
                    // Boundaries are checked by code point, so a surrogate pair next to the phrase
                    // is judged as one character.
                    val leftBoundary = index == 0 || !Character.isLetterOrDigit(foldedText.codePointBefore(index))
                    val rightBoundary = end == foldedText.length || !Character.isLetterOrDigit(foldedText.codePointAt(end))
                    if (leftBoundary && rightBoundary) return true
                    index = foldedText.indexOf(foldedPhrase, startIndex = index + 1)
                }
                return false
            }
            return foldedText.contains(foldedPhrase)
        }
    }

    /**
     * Builds a fresh matcher on each call, so nothing is cached between calls.
     */
    fun contains(text: String, phrase: String): Boolean = TextMatcher().contains(text, phrase)

    /**
     * Also true for excluded words such as balance labels, so this reports any amount-related
     * context, not only a charged total.
     */
    fun knownAmountContext(text: String): Boolean =
        (totals + excluded + paid).any { contains(text, it) } ||
            merchantHints.any { (_, words) -> words.any { contains(text, it) } }

    /**
     * Labels of the final charged amount; a match on a candidate's own line, in an overlapping
     * region or in an associated label gives the top score of 100.
     */
    private val totals = listOf(
        "实付", "实际支付", "付款金额", "支付金额", "交易金额", "合计", "总计", "實付", "支付金額",
        "total paid", "amount paid", "grand total", "total", "お支払い", "合計", "결제금액",
        "합계", "montant", "importe", "valor pago", "jumlah", "dibayar", "total amount",
        "amount charged", "amount due", "총액", "付款金額", "交易金額", "payment amount",
        "montant payé", "montant total", "importe pagado", "importe total", "total pago",
        "total pembayaran", "jumlah pembayaran", "支払金額", "お支払い金額", "決済金額",
        "결제 금액", "총 결제",
    )
    /**
     * Success messages; any of them anywhere in the text sets paidScreen, which lets bare amounts
     * and debit lines become candidates.
     */
    private val paid = listOf(
        "支付成功", "付款成功", "支付完成", "付款完成", "payment successful", "payment completed",
        "paid successfully", "paiement effectué", "paiement réussi", "pago realizado",
        "pago completado", "pagamento realizado", "pagamento concluído", "pembayaran berhasil",
        "支払い完了", "決済完了", "결제 완료",
    )
    /**
     * A whole line of a minus sign (ASCII or U+2212) and a number with one or two decimals, such
     * as "-25.80"; standaloneAmount is the same without the sign.
     */
    private val standaloneDebit = Regex("^[-−]\\s*\\d+[.,]\\d{1,2}$")
    private val standaloneAmount = Regex("^\\d+[.,]\\d{1,2}$")
    /**
     * A line containing any of these yields no candidates at all, and an associated or overlapping
     * label containing one discards the number.
     */
    private val excluded = listOf(
        "余额", "餘額", "balance", "discount", "original price", "list price", "原价", "原價", "优惠", "折扣",
        "支付券", "代金券", "立减", "立減", "coupon", "voucher", "积分", "points", "订单号",
        "订单编号", "transaction id", "reference", "order number", "尾号", "ending",
        "收款方", "付款方式", "payment method", "solde", "saldo", "残高", "잔액",
    )

    /**
     * For "Total 1,234.50" this yields "1,234.50"; "A123" yields nothing because the lookbehind
     * rejects the preceding letter.
     */
    private val numeric = Regex(
        // A signed number with optional grouping/decimal separators, not touching letters,
        // other digits or trailing separators.
        "(?<![A-Za-z\\d.,])[-+−]?\\d+(?:[.,'’\\u00a0\\u202f ]\\d+)*(?![A-Za-z\\d.,])",
    )
    /**
     * Same number shape without the lookarounds; parse uses it only when the whole line is one
     * decimal value on an amount screen, so a symbol glued to the digits no longer blocks the
     * match.
     */
    private val visualNumber = Regex("[-+−]?\\d+(?:[.,'’\\u00a0\\u202f ]\\d+)*")
    /**
     * The whole line is at most one non-digit symbol, an optional sign and a number with one
     * separator and one or two decimals: "¥ 36.50" and "€12,00" match, "1,234.50" does not.
     */
    private val visualDecimalLine = Regex("^\\s*[^\\d\\s]?\\s*[-+−]?\\d+[.,]\\d{1,2}\\s*$")
    /**
     * Only a yes/no signal for candidates and screen type; explicitCurrency decides which
     * currency. IGNORE_CASE also lets "rp" or "usd" match.
     */
    private val currencyToken = Regex(
        "[$€£¥￥₩₹]|" +
            "\\b(?:USD|EUR|GBP|CNY|JPY|KRW|IDR|BRL|HKD|SGD|CAD|AUD)\\b|" +
            "人民币|円|元|원|Rp|R\\$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Returns a positive BigDecimal or null. With both ',' and '.', the later one is the decimal
     * mark and the other must form groups of three: "1.234,56" gives 1234.56, while "12.34,5"
     * gives null. With one kind, a single separator before one or two digits is decimal ("12,5"
     * gives 12.5); otherwise it must be thousands grouping ("1,234,567" gives 1234567, "1,2345"
     * gives null).
     */
    fun decimal(raw: String): BigDecimal? {
        // Spaces, apostrophes, no-break and narrow no-break spaces are treated as group separators
        // and removed, so "1 234,50" becomes "1234,50".
        val compact = raw.replace(Regex("[\\s'’\\u00a0\\u202f]"), "")
        // trimStart drops every leading sign, so "-25.80" parses as 25.80; direction is carried by
        // the debit flag and kind, never by the sign.
        val withoutSign = compact.replace('−', '-').trimStart('+', '-')
        if (!Regex("""\d+(?:[.,]\d+)*""").matches(withoutSign)) return null
        val normalized = when {
            withoutSign.lastIndexOf(',') >= 0 && withoutSign.lastIndexOf('.') >= 0 -> {
                val decimal = if (withoutSign.lastIndexOf(',') > withoutSign.lastIndexOf('.')) ',' else '.'
                val group = if (decimal == ',') '.' else ','
                val parts = withoutSign.split(decimal)
                // Up to three decimals are accepted here, so "1,234.567" gives 1234.567.
                if (parts.size != 2 || parts[1].length !in 1..3) return null
                if (parts[0].contains(group) && !Regex("""\d{1,3}(?:${Regex.escape(group.toString())}\d{3})+""").matches(parts[0])) return null
                parts[0].replace(group.toString(), "") + "." + parts[1]
            }
            withoutSign.lastIndexOf(',') >= 0 || withoutSign.lastIndexOf('.') >= 0 -> {
                val separator = if (withoutSign.lastIndexOf(',') >= 0) ',' else '.'
                val parts = withoutSign.split(separator)
                // "1.234" has three digits after a single '.', so it is read as grouping and gives
                // 1234, not 1.234.
                if (parts.size == 2 && parts[1].length in 1..2) parts[0] + "." + parts[1]
                else if (Regex("""\d{1,3}(?:${Regex.escape(separator.toString())}\d{3})+""").matches(withoutSign)) parts.joinToString("")
                else return null
            }
            else -> withoutSign
        }
        // Zero is rejected, as is any value above 38 significant digits.
        return normalized.toBigDecimalOrNull()?.takeIf {
            it.signum() > 0 && it.precision() <= 38
        }
    }
    /**
     * Pairs of category key and keywords, joined with + into one list. Any word flags a line as a
     * merchant name and feeds knownAmountContext; category() turns the matched key into a category
     * and looks its words up by key with first, so each key appears once.
     */
    val merchantHints = listOf(
        "food" to listOf(
            "Starbucks", "McDonald's", "McDonalds", "Burger King", "KFC", "Subway", "Dunkin", "Tim Hortons",
            "Uber Eats", "UberEats", "DoorDash", "Deliveroo", "Just Eat", "GrabFood", "GoFood", "Foodpanda", "iFood",
            "スターバックス", "マクドナルド", "스타벅스", "맥도날드", "餐饮", "餐飲", "JustEat",
            "배달의민족", "요기요", "麦当劳", "肯德基", "星巴克", "海底捞", "必胜客", "德克士", "美团", "饿了么", "外卖", "餐厅",
            "restaurant", "restaurante", "restoran", "レストラン", "식당", "咖啡", "coffee", "café", "カフェ", "카페",
        ),
        "transport" to listOf(
            "Uber", "Lyft", "Bolt", "Grab", "Gojek", "SNCF", "Trainline", "Suica", "PASMO",
            "JR East", "KORAIL", "카카오택시", "交通", "Gojek Ride", "Transport for London",
            "滴滴", "uber", "地铁", "公交", "出租车", "高铁", "飞机", "机票", "火车票", "subway fare", "metro fare", "métro", "地下鉄", "지하철",
        ),
        "shopping" to listOf(
            "Amazon", "Walmart", "Target", "Costco", "Carrefour", "Tesco", "Lidl", "Aldi", "AEON",
            "7-Eleven", "Lawson", "FamilyMart", "Shopee", "Lazada", "Tokopedia", "Mercado Libre",
            "Rakuten", "Coupang", "Uniqlo", "IKEA", "楽天", "쿠팡", "购物", "購物", "Mercado Livre",
            "クーパン", "이마트", "淘宝", "天猫", "京东", "拼多多", "苏宁", "国美", "超市", "商场", "supermarket",
            "supermarché", "supermercado", "スーパー", "마트",
        ),
        "entertainment" to listOf("Netflix", "Spotify", "Disney+", "Steam", "Nintendo", "PlayStation", "娱乐", "娛樂", "AMC Theatres", "电影院", "KTV", "游戏", "网吧", "健身房"),
        "medical" to listOf(
            "CVS Pharmacy", "Walgreens", "Boots Pharmacy", "医疗", "醫療", "Watsons Pharmacy",
            "医院", "药店", "诊所", "pharmacy", "pharmacie", "farmacia", "farmácia",
            "apotek", "薬局", "약국", "hospital", "hôpital", "rumah sakit", "病院", "병원",
        ),
    ) + listOf(
        "education" to listOf(
            "学校", "學校", "培训", "培訓", "课程", "課程", "学费", "school tuition", "tuition",
            "course fee", "frais de scolarité", "matrícula", "mensalidade escolar", "biaya sekolah", "授業料", "학비",
        ),
        "housing" to listOf("房租", "物业", "物業", "水费", "水費", "电费", "電費", "燃气费", "rent payment", "loyer", "alquiler", "aluguel", "sewa rumah", "家賃", "월세"),
        "salary" to listOf("工资", "工資", "salary", "salaire", "salario", "salário", "gaji", "給与", "급여"),
        "bonus" to listOf("奖金", "獎金", "bonus", "bônus", "ボーナス", "보너스"),
        "other" to listOf("理发", "美容", "美甲", "家政", "快递", "快遞", "清洁", "清潔"),
    )

    /**
     * Each inner list names one institution or wallet. account() credits an account only when some
     * name of a group is in the text and some name of the same group is in the account name. The
     * cash group is recognised by its first element, so that element must stay first.
     */
    private val accountAliases = listOf(
        listOf("支付宝", "alipay", "余额宝", "花呗", "蚂蚁"),
        listOf("微信", "wechat", "零钱", "微信支付", "零钱通"),
        listOf("工商银行", "中国工商银行", "工行", "ICBC"),
        listOf("建设银行", "中国建设银行", "建行", "CCB"),
        listOf("农业银行", "中国农业银行", "农行", "ABC"),
        listOf("中国银行", "中行", "BOC"),
        listOf("招商银行", "招行", "CMB"),
        listOf("交通银行", "交行", "BOCOM", "BCM"),
        listOf("浦发银行", "浦发", "SPDB"),
        listOf("民生银行", "民生", "CMBC"),
        listOf("兴业银行", "兴业", "CIB"),
        listOf("平安银行", "平安", "PAB"),
        listOf("光大银行", "光大", "CEB"),
        listOf("华夏银行", "华夏", "HXB"),
        listOf("广发银行", "广发", "GDB", "CGB"),
        listOf("中信银行", "中信", "CITIC"),
        listOf("邮储银行", "中国邮政储蓄银行", "邮储", "PSBC"),
        listOf("现金", "cash", "現金", "현금", "espèces", "efectivo", "dinheiro", "tunai"),
        listOf("HSBC", "汇丰", "滙豐"), listOf("Chase", "JPMorgan Chase"), listOf("Bank of America", "BofA"),
        listOf("Wells Fargo"), listOf("Citibank", "Citi", "花旗"), listOf("Capital One"), listOf("American Express", "Amex"),
        listOf("Revolut"), listOf("Wise"), listOf("Monzo"), listOf("Barclays"), listOf("Lloyds"),
        listOf("NatWest"), listOf("Santander"), listOf("BBVA"), listOf("BNP Paribas"),
        listOf("Crédit Agricole", "Credit Agricole"), listOf("Société Générale", "Societe Generale"),
        listOf("Deutsche Bank"), listOf("N26"), listOf("DBS", "星展"), listOf("OCBC", "华侨银行"),
        listOf("UOB", "大华银行"), listOf("Maybank"), listOf("CIMB"), listOf("Commonwealth Bank", "CommBank", "CBA"),
        listOf("ANZ"), listOf("Westpac"), listOf("NAB", "National Australia Bank"),
        listOf("RBC", "Royal Bank of Canada"), listOf("TD Bank", "TD Canada Trust"), listOf("Scotiabank"),
        listOf("BMO", "Bank of Montreal"), listOf("三菱UFJ", "MUFG"), listOf("三井住友", "SMBC"),
        listOf("みずほ", "Mizuho"), listOf("ゆうちょ", "Japan Post Bank"), listOf("신한", "Shinhan"),
        listOf("국민은행", "KB Kookmin"), listOf("우리은행", "Woori"), listOf("하나은행", "Hana Bank"),
        listOf("BCA", "Bank Central Asia"), listOf("Mandiri", "Bank Mandiri"), listOf("BRI", "Bank Rakyat Indonesia"),
        listOf("BNI"), listOf("Nubank", "Nu Bank"), listOf("Itaú", "Itau"), listOf("Bradesco"),
        listOf("Banco do Brasil"), listOf("Caixa Econômica", "Caixa Economica"),
        listOf("PayPal"), listOf("Venmo"), listOf("Cash App"), listOf("PayPay"), listOf("Rakuten Pay", "楽天ペイ"),
        listOf("KakaoPay", "카카오페이"), listOf("Naver Pay", "네이버페이"), listOf("GoPay"), listOf("OVO"),
        listOf("DANA"), listOf("ShopeePay"), listOf("Mercado Pago"),
    )

    /**
     * With no regions, only line order and free-text scoring apply; no bounds-based signals are
     * used.
     */
    fun parse(text: String, now: Instant = Instant.now()) = parse(text, now, null)

    /**
     * reading.text drives the screen-wide keyword checks, while reading.regions supply the lines
     * and bounds.
     */
    fun parse(reading: ScreenshotReading, now: Instant = Instant.now()) =
        parse(reading.text, now, reading)

    private fun parse(text: String, now: Instant, reading: ScreenshotReading?): ScreenshotDraft {
        val contains = TextMatcher()::contains
        // The whole normalized text serves the screen-wide checks: paid, amount screen, income,
        // refund, currency and date.
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
        // Blank regions are dropped before mapping, so the later isNotEmpty filter removes nothing
        // and lines[i] stays paired with regions[i]; regionNumbers, regions.getOrNull(index) and
        // associatedLabel all index regions by line index.
        val regions = reading?.regions?.filter { it.text.isNotBlank() }
        val lines = (regions?.map { it.text } ?: normalized.lines())
            .map { Normalizer.normalize(it, Normalizer.Form.NFKC).trim() }
            .filter { it.isNotEmpty() }
        // Enables standalone amounts and debit lines as candidates.
        val paidScreen = paid.any { contains(normalized, it) }
        val amountScreen = paidScreen || currencyToken.containsMatchIn(normalized) ||
            totals.any { contains(normalized, it) } ||
            // A payment keyword in the top quarter of the screenshot marks a payment screen.
            regions?.any {
                it.bounds.top < 0.25f && listOf("支付", "付款", "收款").any { phrase -> it.text.contains(phrase) }
            } == true
        // Bounds of every number found in the region lines, used to resolve competing labels.
        val regionNumbers = regions?.flatMapIndexed { lineIndex, region ->
            numeric.findAll(lines[lineIndex]).map { lineIndex to region.boundsFor(it.range) }
        }.orEmpty()
        // Lines with an excluded word, or with a date-like run of four digits, a '-', '/' or 年,
        // one or two digits and a '-', '/' or 月, give no candidates, so dates and reference
        // numbers never become amounts.
        val candidates = lines.flatMapIndexed { index, line ->
            if (excluded.any { contains(line, it) } || Regex("\\d{4}[-/年]\\d{1,2}[-/月]").containsMatchIn(line)) emptyList()
            else {
                // visualNumber is chosen only with regions on an amount screen for a
                // single-decimal line; everything else uses the stricter numeric.
                val matches = if (regions != null && amountScreen && visualDecimalLine.matches(line)) visualNumber.findAll(line) else numeric.findAll(line)
                matches.mapNotNull { match ->
                val nearest = regions?.getOrNull(index)
                // Bounds come from the line's own region, so they are null whenever no reading was
                // given.
                val bounds = nearest?.boundsFor(match.range)
                val overlaps = if (bounds == null) emptyList() else regions.orEmpty().filter {
                    bounds.overlaps(it.bounds)
                }
                // An excluded label near the number, or any overlapping region holding an excluded
                // word, drops the number even when its own line is clean.
                if (bounds != null &&
                    (associatedLabel(regions, lines, regionNumbers, index, bounds) { row -> excluded.any { contains(row, it) } } ||
                        overlaps.any { row -> excluded.any { contains(row.text, it) } })
                ) return@mapNotNull null
                // A confirmedAmount from the line's region, or else from the first overlapping
                // region that has one, is parsed instead of the matched text.
                val valueText = nearest?.confirmedAmount ?: overlaps.firstNotNullOfOrNull(ScreenshotTextRegion::confirmedAmount)
                val amount = decimal(valueText ?: match.value) ?: return@mapNotNull null
                val currency = currencyToken.containsMatchIn(line) ||
                    (bounds != null && associatedLabel(regions, lines, regionNumbers, index, bounds) { currencyToken.containsMatchIn(it) })
                val totalLabel = totals.any { contains(line, it) } || overlaps.any { region -> totals.any { contains(region.text, it) } }
                // With bounds, association is spatial and the elvis branch is never taken. Without
                // bounds, the previous line must hold a total label and no parsable number, so
                // "Total" followed by "36.50" counts, but "Total 12.00" followed by "36.50" does
                // not.
                val associatedTotal = bounds?.let {
                    associatedLabel(regions, lines, regionNumbers, index, it) { row -> totals.any { total -> contains(row, total) } }
                } ?: lines.getOrNull(index - 1)?.let {
                    totals.any { total -> contains(it, total) } && numeric.findAll(it).none { match -> decimal(match.value) != null }
                } == true
                // A missing previous line counts as clean through != false; a previous line with
                // an excluded word such as a balance label cancels the debit.
                val debit = paidScreen && standaloneDebit.matches(line) && lines.getOrNull(index - 1)
                    ?.let { previous -> excluded.none { contains(previous, it) } } != false
                // Plain digits drawn noticeably taller than the body text.
                val tallDigits = bounds != null && Regex("^\\d+$").matches(line) && bounds.height >= .022f &&
                    bounds.height >= (reading?.bodyHeight ?: 0f) * 1.4f
                val numericallyConfident =
                    (paidScreen && standaloneAmount.matches(line)) ||
                        (bounds != null && amountScreen && (visualDecimalLine.matches(line) || tallDigits))
                // With bounds this is always true, since excluded labels were already handled
                // above; without bounds the previous line must be absent or free of excluded
                // words.
                val unlabeledNumeric = if (bounds == null) lines.getOrNull(index - 1)
                    ?.let { row -> excluded.none { contains(row, it) } } != false
                else true
                // A number with none of these signals is dropped, so stray numbers on a screen
                // with no labels never compete.
                if (!(currency || totalLabel || associatedTotal || debit || (numericallyConfident && unlabeledNumeric))) return@mapNotNull null
                val digits = match.value.count(Char::isDigit)
                // More than 12 digits without a currency signal is dropped, so long order or card
                // numbers never win.
                if (digits > 12 && !currency) return@mapNotNull null
                // Bounded candidates get a fixed tier; free text sums its signals.
                val score = if (bounds != null) {
                    if (totalLabel || associatedTotal) 100 else if (debit) 60 else if (!currency) 20 else 40
                } else {
                    (if (totalLabel) 100 else 0) + (if (associatedTotal) 70 else 0) + (if (currency) 40 else 0) +
                        (if (debit) 60 else 0) + (if (numericallyConfident && unlabeledNumeric) 20 else 0)
                }
                // The label test compares each region's NFKC-trimmed text with lines, the same
                // form lines were built in, so the flagged label region is found by text.
                val foldedLabelUncertain = bounds != null && !totalLabel && !associatedTotal &&
                    associatedLabel(regions, lines, regionNumbers, index, bounds) { row ->
                        regions.orEmpty().any { it.uncertainLabel && Normalizer.normalize(it.text, Normalizer.Form.NFKC).trim() == row }
                    }

                // The digit count comes from the text actually parsed; the last flag marks the
                // candidate uncertain when the matched value overlaps an uncertain-amount region
                // or its label region is flagged uncertain.
                ScreenshotAmountCandidate(
                    amount, score, bounds,
                    (valueText ?: match.value).count(Char::isDigit),
                    (valueText == null && overlaps.any(ScreenshotTextRegion::uncertainAmount)) ||
                        foldedLabelUncertain,
                )
                }.toList()
            }
        }
        // All scoring ends here; the selected result goes into the draft unchanged unless refund
        // blanks it.
        val amount = ScreenshotAmountSelection.choose(candidates)

        val income = listOf(
            "transfer received", "virement reçu", "transferencia recibida", "transferência recebida",
            "transfer diterima", "振込入金", "송금 받음", "工资", "工資", "salary", "salaire", "salario",
            "salário", "gaji", "給与", "급여", "奖金", "獎金", "bonus", "补贴", "收款金額",
            "payment received", "money received", "paiement reçu", "pago recibido", "pagamento recebido",
            "pembayaran diterima", "入金", "입금", "收款成功",
            "收入", "入账", "收到转账", "收到轉帳", "payment received", "received from", "income",
            "給与", "입금", "paiement reçu", "pagamento recebido", "pembayaran diterima",
        ).any { contains(normalized, it) }
        // A short top region of at most 12 characters starting with 退, or a refund word anywhere,
        // sets refund; a refund blanks the amount and forces EXPENSE even when income phrases
        // appear.
        val refund = regions?.any { it.bounds.top < .25f && it.text.trim().let { value -> value.length <= 12 && value.startsWith("退") } } == true ||
            listOf("退款", "refund", "remboursement", "reembolso", "返金", "환불").any { contains(normalized, it) }

        val explicitCurrency = explicitCurrency(normalized)

        // The first line of 2 to 100 characters with no digit or currency symbol that holds a
        // merchant word or a payee label; the leading label and an ASCII or full-width colon are
        // removed, so "Payee: Corner Shop" gives "Corner Shop".
        val merchant = lines.firstOrNull { line ->
            line.length <= 100 && line.length >= 2 && !Regex("[\\d$€£¥￥₩]").containsMatchIn(line) &&
                (merchantHints.any { (_, words) -> words.any { contains(line, it) } } || listOf(
                    "商户", "商家", "收款方", "merchant", "paid to", "payee",
                ).any { contains(line, it) })
        }?.replace(
            Regex("^(?:商户|商家|收款方|merchant|paid to|payee)\\s*[:：]?\\s*", RegexOption.IGNORE_CASE),
            "",
        )
        // When no date is found the transaction time falls back to now.
        val date = ScreenshotDates.extract(normalized, now)

        return ScreenshotDraft(
            amount = if (refund) "" else amount,
            currency = explicitCurrency?.name,
            kind = if (income && !refund) TransactionKind.INCOME else TransactionKind.EXPENSE,
            note = merchant.orEmpty(),
            timestamp = date ?: now,
            createdAt = now,
        )
    }

    /**
     * True when another line satisfies predicate, holds no parsable number itself, is near the
     * amount, and no other number near that label lies strictly closer. Because the amount itself
     * is in amounts, it only ties with itself. For example, with two numbers beside "Total" at
     * squared distances 0.001 and 0.004, only the first gets the label.
     */
    private fun associatedLabel(
        regions: List<ScreenshotTextRegion>?, lines: List<String>,
        amounts: List<Pair<Int, ScreenshotBounds>>, sourceLine: Int,
        bounds: ScreenshotBounds, predicate: (String) -> Boolean,
    ): Boolean {
        // Without regions no label can be associated.
        regions ?: return false
        return regions.indices.any { labelIndex ->
            if (labelIndex == sourceLine || !predicate(lines[labelIndex]) ||
                numeric.findAll(lines[labelIndex]).any { decimal(it.value) != null }
            ) return@any false
            val label = regions[labelIndex].bounds
            if (!bounds.nearLabel(label)) return@any false
            // A label is ambiguous when another numeric column lies closer.
            val labelDistance = labelDistance(label, bounds)
            val competingDistance = amounts.filter { it.second.nearLabel(label) }.minByOrNull {
                labelDistance(label, it.second)
            }?.let { labelDistance(label, it.second) } ?: Float.MAX_VALUE
            // The 1e-6 tolerance keeps the amount's own entry in amounts from losing to itself
            // through float rounding.
            labelDistance <= competingDistance + 1e-6f
        }
    }

    /**
     * Squared gap between two rectangles, zero along an axis where they overlap: label right 0.3,
     * amount left 0.5 on the same row gives dx 0.2, dy 0 and 0.04. Squaring keeps the ordering
     * without a square root.
     */
    private fun labelDistance(label: ScreenshotBounds, amount: ScreenshotBounds): Float {
        val dx = maxOf(0f, maxOf(label.left, amount.left) - minOf(label.right, amount.right))
        val dy = maxOf(0f, maxOf(label.top, amount.top) - minOf(label.bottom, amount.bottom))
        return dx * dx + dy * dy
    }

    /**
     * ISO names from CurrencyCode are matched as whole letter runs. Exactly one match wins; two or
     * more give null without looking at symbols. Otherwise every matching symbol must map to the
     * same code, so "HK$ 50" gives HKD. '¥' and a bare '$' are not in the table and never decide
     * alone.
     */
    fun explicitCurrency(text: String): CurrencyCode? {
        val isoMatches = CurrencyCode.entries.filter { code ->
            Regex("(?<![A-Za-z])${code.name}(?![A-Za-z])", RegexOption.IGNORE_CASE).containsMatchIn(text)
        }
        if (isoMatches.size == 1) return isoMatches.single()
        if (isoMatches.size > 1) return null

        return listOf(
            "€" to "EUR", "£" to "GBP", "₩" to "KRW", "₹" to "INR",
            "人民币" to "CNY", "人民幣" to "CNY", "円" to "JPY", "R$" to "BRL", "Rp" to "IDR",
            "HK$" to "HKD", "S$" to "SGD", "US$" to "USD", "A$" to "AUD", "C$" to "CAD",
        ).filter { (token, _) ->
            if (token == "Rp") contains(text, token)
            else if (token == "S$") Regex("(?<!U)S\\$", RegexOption.IGNORE_CASE).containsMatchIn(text)
            else text.contains(token, ignoreCase = true)
        }
            .map { it.second }.distinct().singleOrNull()?.let {
                // valueOf throws for a code absent from CurrencyCode, which becomes null here.
                runCatching { CurrencyCode.valueOf(it) }.getOrNull()
            }
    }

    /**
     * On each line only the keys whose matched keyword is longest survive, so a 9-letter phrase
     * outranks a 4-letter word inside it. All lines together must yield one distinct key, or null
     * is returned. An option then matches by systemIdentifier, such as "expense.healthcare" for
     * medical or "income.salary" for salary, or by its name containing the key or any keyword of
     * that key.
     */
    fun category(text: String, options: List<TransactionCategoryOption>): String? {
        val contains = TextMatcher()::contains
        val hint = text.lines().flatMap { line ->
            merchantHints.flatMap { (long, words) -> words.filter { contains(line, it) }.map { long to it.length } }
                .let { if (it.isEmpty()) emptyList() else it.filter {
                    value -> value.second == it.maxOf { row -> row.second }
                }.map { value -> value.first } }
        }.distinct().singleOrNull() ?: return null
        return options.firstOrNull { category ->
            category.isSelectable && (
                category.systemIdentifier == "${
                    if (hint in listOf("salary", "bonus", "investments", "freelance", "gifts")) "income" else "expense"
                }.${ mapOf("transport" to "transportation", "medical" to "healthcare")[hint] ?: hint }" ||
                contains(category.name, hint) ||
                merchantHints.first { it.first == hint }.second.any { contains(category.name, it) }
            )
        }?.id
    }

    /**
     * Card digits are 3 to 6 digits after markers like "ending in", 尾号 or a run of mask
     * characters. An account scores 4 for its name in the text, 3 for a shared alias group and 5
     * for matching card digits, so a named account with matching digits scores 9. The top account
     * is returned only when strictly ahead of the runner-up; two accounts both at 3 give null.
     */
    fun account(text: String, options: List<TransactionAccountOption>): String? {
        val contains = TextMatcher()::contains
        val transactionDigits = Regex(
            "(?:尾号|末四位|下4桁|끝자리|last\\s*4(?:\\s*digits)?|ending(?:\\s+in)?|finissant\\s+par|terminad[oa]\\s+en|akhir|[*×x•●]{2,})" +
                "\\s*[:：]?\\s*(\\d{3,6})(?!\\d)",
            RegexOption.IGNORE_CASE,
        ).findAll(text).map { it.groupValues[1] }.toSet()
        return options.filterNot(TransactionAccountOption::isArchived).mapNotNull { account ->
            val suffix = account.lastFourDigits ?: Regex("\\d{3,6}$").find(account.name)?.value
            // Skip accounts whose digits contradict the card digits shown in the text.
            if (transactionDigits.isNotEmpty() && suffix != null && suffix !in transactionDigits) return@mapNotNull null
            // The account's own name counts unless it is too short or a generic word.
            val literal = account.name.length >= 3 && !listOf(
                "bank", "account", "card", "credit", "debit", "银行", "銀行", "信用卡",
            ).contains(folded(account.name)) && contains(text, account.name)
            // An alias group must appear both in the text and in the account name;
            // "Cash App" in the text does not count as cash.
            val unamed = accountAliases.any { group ->
                !(group.first() == "现金" && contains(text, "Cash App")) &&
                    group.any { contains(text, it) } && group.any { contains(account.name, it) }
            }
            val score = (if (literal) 4 else 0) + (if (unamed) 3 else 0) +
                (if (suffix != null && suffix in transactionDigits) 5 else 0)
            score.takeIf { it > 0 }?.let { account.id to it }
        }.sortedByDescending { it.second }.let { ranked ->
            ranked.firstOrNull()?.takeIf { ranked.size == 1 || ranked[1].second != it.second }?.first
        }
    }
}
