/*
 * Exception raised when an operation needs Monaura Pro.
 */
package com.pridavio.monaura.core.domain

class ProRequired : IllegalStateException("This operation requires Monaura Pro")
