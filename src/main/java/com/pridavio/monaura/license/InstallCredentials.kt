/*
 * Declares the source of the install credential that license requests carry. The @Throws list lets
 * Java callers see the keystore, cipher and I/O exceptions an implementation is allowed to raise.
 */
package com.pridavio.monaura.license

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Supplies the install credential sent with license requests. */
interface InstallCredentials {
    /** Returns the raw credential. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Any of the declared exceptions may escape, so a caller needs to handle them before it can
     * build a request body.
     */
    fun credential(): String
}
