package com.pridavio.monaura.core.domain

/** Batch failure identified by a code, which also serves as the message. */
class TransactionBatchException(val code: String) : IllegalArgumentException(code)
