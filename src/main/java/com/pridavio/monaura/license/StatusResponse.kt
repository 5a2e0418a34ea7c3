package com.pridavio.monaura.license

/** Result of a token status check. */
enum class StatusResponse { ACTIVE, INDETERMINATE, NETWORK_FAILURE, MIGRATED, REFUNDED, REVOKED }
