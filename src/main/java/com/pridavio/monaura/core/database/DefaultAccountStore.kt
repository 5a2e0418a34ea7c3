/*
 * Interface for reading and writing one nullable string id.
 */
package com.pridavio.monaura.core.database

interface DefaultAccountStore {
    fun read(): String?
    fun write(id: String?)
}
