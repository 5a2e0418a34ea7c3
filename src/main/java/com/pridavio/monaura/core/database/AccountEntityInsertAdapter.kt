/*
 * Turns one AccountEntity into a single-row insert into the accounts table. Room takes the
 * nineteen-placeholder SQL from createQuery, then calls bind for each entity to fill the
 * placeholders before running the statement. The placeholder numbers follow the column list in the
 * SQL, not the order the properties are read in, so each bind index must stay paired with its
 * column. Nullable properties become SQL NULL, booleans become 1 or 0, and the decimal amounts go
 * in as text.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class AccountEntityInsertAdapter() : EntityInsertAdapter<AccountEntity>() {
  /**
   * On a constraint clash, OR ABORT stops this statement, undoes its partial change and raises an
   * error, while rows written earlier in the same transaction are kept.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `accounts` (`id`,`storedName`,`systemIdentifier`,`type`,`icon`,`color`,`customIconPath`,`cardCoverImagePath`,`isArchived`,`sortOrder`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`includeInTotalAssets`,`cachedBalanceDecimal`,`creditLimitDecimal`,`billingDay`,`paymentDay`,`lastFourDigits`,`currencyCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indices are 1-based placeholder positions, so storedName goes to 2, type to 4 and
   * customIconPath to 7 because that is where each sits in the column list.
   */
  protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
    val _tmpstoredName: String = entity.storedName
    statement.bindText(2, _tmpstoredName)
    val _tmpicon: String = entity.icon
    statement.bindText(5, _tmpicon)
    val _tmpcolor: String = entity.color
    statement.bindText(6, _tmpcolor)
    val _tmptype: String = entity.type
    statement.bindText(4, _tmptype)
    // Each nullable column branches: null is bound with bindNull, and any other value with
    // bindText or bindLong at the same index.
    val _tmpphotoPath: String? = entity.customIconPath
    if (_tmpphotoPath == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpphotoPath)
    }
    val _tmpcardCoverImagePath: String? = entity.cardCoverImagePath
    if (_tmpcardCoverImagePath == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpcardCoverImagePath)
    }
    val _tmpsystemName: String? = entity.systemIdentifier
    if (_tmpsystemName == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpsystemName)
    }
    val _tmporderval: Int = entity.sortOrder
    statement.bindLong(10, _tmporderval.toLong())
    val _tmpid: String = entity.id
    statement.bindText(1, _tmpid)
    val _tmpcreatedAt: Long? = entity.createdAtEpochMillis
    if (_tmpcreatedAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpcreatedAt)
    }
    val _tmpupdatedAt: Long? = entity.updatedAtEpochMillis
    if (_tmpupdatedAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpupdatedAt)
    }
    // SQLite has no boolean type, so true is stored as 1 and false as 0, and an archived account
    // puts 1 in slot 9.
    val _tmpisArchived: Int = if (entity.isArchived) 1 else 0
    statement.bindLong(9, _tmpisArchived.toLong())
    val _tmpincludeInTotalAssets: Int = if (entity.includeInTotalAssets) 1 else 0
    statement.bindLong(13, _tmpincludeInTotalAssets.toLong())
    val _tmpcachedBalanceCents: String = entity.cachedBalanceDecimal
    statement.bindText(14, _tmpcachedBalanceCents)
    val _tmpcreditLimitCents: String? = entity.creditLimitDecimal
    if (_tmpcreditLimitCents == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpcreditLimitCents)
    }
    val _tmpbillingDay: Int? = entity.billingDay
    if (_tmpbillingDay == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpbillingDay.toLong())
    }
    val _tmppaymentDay: Int? = entity.paymentDay
    if (_tmppaymentDay == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmppaymentDay.toLong())
    }
    val _tmplastFourDigits: String? = entity.lastFourDigits
    if (_tmplastFourDigits == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmplastFourDigits)
    }
    val _tmpcurrencyCode: String = entity.currencyCode
    statement.bindText(19, _tmpcurrencyCode)
  }
}
